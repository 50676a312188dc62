/*
 * Tests sending offer notices from the notice form (send) and from the application file list
 * (sendnotice). Files, candidate contact info and notices are seeded, and the single message
 * variable added in setUp is what gets the bill number into the message text. A sent notice
 * reaches I, stores the contact's phone and e-mail, the current user and the send time, and gets
 * exactly one msg_message. This is checked by assertSent. Rejected notices keep their status and
 * get no message.
 */
package kd.tsc.tsrsc.opplugin.offernotice;

import static kd.tsc.tsrsc.opplugin.TestData.USER;
import static kd.tsc.tsrsc.opplugin.TestData.errors;
import static kd.tsc.tsrsc.opplugin.TestData.find;
import static kd.tsc.tsrsc.opplugin.TestData.option;
import static kd.tsc.tsrsc.opplugin.TestData.put;
import static kd.tsc.tsrsc.opplugin.TestData.ref;
import static kd.tsc.tsrsc.opplugin.TestData.rows;
import static kd.tsc.tsrsc.opplugin.offernotice.NoticeData.AF;
import static kd.tsc.tsrsc.opplugin.offernotice.NoticeData.NOT;
import static kd.tsc.tsrsc.opplugin.offernotice.NoticeData.notice;
import static kd.tsc.tsrsc.opplugin.offernotice.NoticeData.onlyOrgVisible;
import static kd.tsc.tsrsc.opplugin.offernotice.NoticeData.row;
import static kd.tsc.tsrsc.opplugin.offernotice.NoticeData.where;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.tsc.tsrsc.opplugin.TestData;

/** Sending a notice from its form and from the application file list. */
class OfferNoticeSendTest {

    @BeforeEach
    void setUp() {
        TestData.reset();
        // Maps the label "Notice no" to billno for scene 1090. assertSent expects "Notice no:
        // NT-id" in the message tag, so removing this row breaks every send assertion.
        put("tsrbd_msgvariable", 1, "scene", 1090L, "label", "Notice no", "variable", "billno");
    }

    /** A file of a candidate, with the candidate's contact info when a phone is given. */
    static void file(long appfile, long candidate, String phone) {
        put(AF, appfile, "applstatus", "2", "candidate", ref("tsrsc_candidate", candidate));
        // A null phone seeds no contact info at all, so the e-mail is missing too.
        if (phone != null) {
            put("tsrsc_cancontactinfo", candidate + 1, "candidate", ref("tsrsc_candidate", candidate),
                    "phone", phone, "peremail", "c" + candidate + "@b.com");
        }
    }

    /** The notice was sent by the current user, to the contact's phone and e-mail, as one message. */
    static void assertSent(long noticeId, String phone, String email) {
        DynamicObject notice = find(noticeId);
        assertEquals("I", notice.getString("billstatus"));
        assertEquals(phone, notice.getString("sendphone"));
        assertEquals(email, notice.getString("sendemail"));
        assertEquals(USER, notice.getLong("sendperson.id"));
        assertNotNull(notice.getDate("sendtime"));
        DynamicObject[] messages = where("msg_message", "bizdataid", noticeId);
        // Exactly one message per sent notice, so a second send of the same notice would fail this
        // check.
        assertEquals(1, messages.length);
        assertEquals("tsrsc_sendoffer", messages[0].getString("templatenumber"));
        assertTrue(messages[0].getString("messagetag").contains("Notice no: NT-" + noticeId));
    }

    @Test
    void sendFromTheFormStampsAndSendsEachNotice() {
        // Notice 2201 is in H, has noticecheckinperson set and has an entry row with an extra
        // e-mail recipient. Notice 2221 is in C with no contact info. Notice 2241 is in A and is
        // expected to be rejected.
        file(220, 2200, "13800000000");
        notice(2201, 220, "H", "1", "noticecheckinperson", true,
                "entryentity", rows(row("2", "email", "hr@x.com")));
        // no contact info: the notice is sent without phone and e-mail
        file(222, 2220, null);
        notice(2221, 222, "C", "1");
        file(224, 2240, "13900000000");
        notice(2241, 224, "A", "1");

        OperationResult result = TestData.run(NOT, "send", option(), 2201, 2221, 2241);

        assertSent(2201, "13800000000", "c2200@b.com");
        String text = where("msg_message", "bizdataid", 2201L)[0].getString("messagetag");
        assertTrue(text.startsWith("sms: 13800000000\nemail: c2200@b.com,hr@x.com"), text);
        assertSent(2221, null, null);
        assertTrue(errors(result).contains("的录用通知单进行发送"));
        assertEquals("A", find(2241).getString("billstatus"));
        // Two messages, one each for 2201 and 2221, and none for the rejected 2241.
        assertEquals(2, where("msg_message", "type", "message").length);
    }

    @Test
    void sendFromTheFileListSendsTheLatestNoticeOfEachFile() {
        file(200, 2000, "13800000000");
        notice(2002, 200, "C", "1");
        notice(2003, 200, "I", "0");
        file(201, 2010, "13800000001");
        file(202, 2020, "13800000002");
        notice(2021, 202, "A", "1");
        file(203, 2030, "13800000003");
        notice(2031, 203, "I", "1", "org", ref("bos_org", 9102L));
        onlyOrgVisible(3, TestData.ORG);

        OperationResult result = TestData.run(AF, "sendnotice", option(), 200, 201, 202, 203);

        assertSent(2002, "13800000000", "c2000@b.com");
        assertEquals("I", find(2003).getString("billstatus"));
        assertEquals(0, where("msg_message", "bizdataid", 2003L).length);
        String errors = errors(result);
        assertTrue(errors.contains("录用通知单数据不存在。"));
        assertTrue(errors.contains("的录用通知单进行发送"));
        assertEquals("A", find(2021).getString("billstatus"));
        assertTrue(errors.contains("您没有【录用通知单】【发送】的数据规则权限。"));
        // The permission failure leaves notice 2031 without a send time.
        assertNull(find(2031).get("sendtime"));
        // Only notice 2002 produced a message.
        assertEquals(1, where("msg_message", "type", "message").length);
    }
}
