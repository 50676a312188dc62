/*
 * Tests replies to offer notices. The reply check runs from the file list (replynotice) and from
 * the notice (reply), and neither changes the notice. The accept operation on tsrsc_offerreply is
 * given unsaved records holding a noticeId. On success it moves the notice to J, stamps the
 * current user and time, and writes one msg_message to the notice's sender. Each test starts from
 * a reset store seeded through NoticeData.
 */
package kd.tsc.tsrsc.opplugin.offernotice;

import static kd.tsc.tsrsc.opplugin.TestData.USER;
import static kd.tsc.tsrsc.opplugin.TestData.errors;
import static kd.tsc.tsrsc.opplugin.TestData.find;
import static kd.tsc.tsrsc.opplugin.TestData.obj;
import static kd.tsc.tsrsc.opplugin.TestData.option;
import static kd.tsc.tsrsc.opplugin.TestData.put;
import static kd.tsc.tsrsc.opplugin.TestData.ref;
import static kd.tsc.tsrsc.opplugin.offernotice.NoticeData.AF;
import static kd.tsc.tsrsc.opplugin.offernotice.NoticeData.NOT;
import static kd.tsc.tsrsc.opplugin.offernotice.NoticeData.notice;
import static kd.tsc.tsrsc.opplugin.offernotice.NoticeData.onlyOrgVisible;
import static kd.tsc.tsrsc.opplugin.offernotice.NoticeData.where;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.tsc.tsrsc.opplugin.TestData;

/** Replies to sent notices: the reply check from the file list and from the notice, and the acceptance. */
class OfferNoticeReplyTest {

    /**
     * The entity of the accept operation. Its records are built with obj and only carry the
     * noticeId of the notice being answered.
     */
    static final String REPLY = "tsrsc_offerreply";

    @BeforeEach
    void setUp() {
        // The message counts asserted below assume no msg_message rows remain from another test.
        TestData.reset();
    }

    @Test
    void replyCheckFromTheFileListNeedsASentVisibleNotice() {
        put(AF, 195, "applstatus", "2");
        notice(1950, 195, "I", "1");
        put(AF, 196, "applstatus", "2");
        notice(1960, 196, "C", "1");
        put(AF, 197, "applstatus", "2");
        put(AF, 198, "applstatus", "2");
        notice(1980, 198, "I", "1", "org", ref("bos_org", 9102L));
        onlyOrgVisible(3, TestData.ORG);

        OperationResult result = TestData.run(AF, "replynotice", option(), 195, 196, 197, 198);

        assertEquals(Collections.singletonList(195L), result.getSuccessPkIds());
        // The check leaves the notice in I, so it changes no status.
        assertEquals("I", find(1950).getString("billstatus"));
        String errors = errors(result);
        assertTrue(errors.contains("请选择状态为“已发送”的录用通知单进行回复。"));
        assertTrue(errors.contains("录用通知单数据不存在。"));
        assertTrue(errors.contains("您没有【录用通知单】【回复】的数据规则权限。"));
    }

    @Test
    void replyCheckFromTheNoticeNeedsItsFilesLatestNoticeSent() {
        put(AF, 199, "applstatus", "2");
        notice(1990, 199, "I", "1");
        put(AF, 189, "applstatus", "2");
        notice(1890, 189, "I", "0");
        notice(1891, 189, "L", "1");

        OperationResult result = TestData.run(NOT, "reply", option(), 1990, 1890);

        assertEquals(Collections.singletonList(1990L), result.getSuccessPkIds());
        assertTrue(errors(result).contains("请选择状态为“已发送”的录用通知单进行回复。"));
    }

    @Test
    void acceptRecordsTheAnswerAndTellsTheSenderOfASentNoticeOnly() {
        put(AF, 210, "applstatus", "2");
        // Both accepted notices, 2100 and 2110, name user 2105 as sender, so each message must go
        // to 2105. Notice 2101 is in L and not latest.
        notice(2100, 210, "I", "1", "sendperson", ref("bos_user", 2105L));
        notice(2101, 210, "L", "0", "sendperson", ref("bos_user", 2105L));
        put(AF, 211, "applstatus", "2");
        notice(2110, 211, "I", "1", "sendperson", ref("bos_user", 2105L));

        assertTrue(TestData.run(REPLY, "accept", option(), obj(REPLY, "noticeId", 2100L),
                obj(REPLY, "noticeId", 2110L)).isSuccess());
        OperationResult rejected = TestData.run(REPLY, "accept", option(), obj(REPLY, "noticeId", 2101L));

        DynamicObject notice = find(2100);
        assertEquals("J", notice.getString("billstatus"));
        assertEquals(USER, notice.getLong("answerperson.id"));
        assertNotNull(notice.getDate("answertime"));
        DynamicObject message = where("msg_message", "bizdataid", 2100L)[0];
        assertEquals(Collections.singletonList(2105L), message.get("userids"));
        // Joining the four message fields with "/" checks the template, public account, entity and
        // tag in one comparison.
        assertEquals("tsrsc_acceptoffer/flowassist/" + NOT + "/候选人已接受录用", message.getString("templatenumber")
                + "/" + message.getString("pubaccnumber") + "/" + message.getString("entitynumber")
                + "/" + message.getString("messagetag"));
        // The rejected accept reports a generic failure and leaves 2101 in L.
        assertTrue(rejected.getMessage().contains("操作失败，请刷新页面后重试或联系HR"));
        assertEquals("L", find(2101).getString("billstatus"));
        assertEquals("J", find(2110).getString("billstatus"));
        assertEquals(USER, find(2110).getLong("answerperson.id"));
        // Only the two accepted notices produce messages, so the rejected accept sends nothing.
        assertEquals(2, where("msg_message", "type", "message").length);
    }
}
