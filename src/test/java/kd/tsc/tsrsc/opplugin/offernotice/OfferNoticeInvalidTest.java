/*
 * Tests the two ways a notice is invalidated: invalidnotice on application files and invalid on
 * notices. Both run on records seeded through NoticeData after a reset. Success is checked by
 * assertInvalid, which ties the notice's new status L and invalid date to its single offer-letter
 * link. Rejected items are checked through the joined error text and their unchanged status.
 */
package kd.tsc.tsrsc.opplugin.offernotice;

import static kd.tsc.tsrsc.opplugin.TestData.errors;
import static kd.tsc.tsrsc.opplugin.TestData.find;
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
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.tsc.tsrsc.opplugin.TestData;

/** Invalidating a notice from the file list and from the notice: status L and the invalid date. */
class OfferNoticeInvalidTest {

    @BeforeEach
    void setUp() {
        // The id-based lookups in the tests assume that no records remain from another test.
        TestData.reset();
    }

    /** The notice is invalid since a date that its offer-letter link received too. */
    static void assertInvalid(long noticeId) {
        // Exactly one tsrsc_offerletterlink per notice is expected, and its invaliddate must equal
        // the notice's noticeinvaliddate. Both dates must therefore be stamped with the same
        // value.
        DynamicObject notice = find(noticeId);
        assertEquals("L", notice.getString("billstatus"));
        assertNotNull(notice.getDate("noticeinvaliddate"));
        DynamicObject[] links = where("tsrsc_offerletterlink", "offernotice", noticeId);
        assertEquals(1, links.length);
        assertEquals(notice.getDate("noticeinvaliddate"), links[0].getDate("invaliddate"));
    }

    @Test
    void invalidateFromTheFileListInvalidatesTheLatestNotice() {
        put(AF, 190, "applstatus", "2");
        notice(1900, 190, "I", "1");
        put("tsrsc_offerletterlink", 1901, "offernotice", 1900L);
        notice(1902, 190, "H", "0");
        put(AF, 191, "applstatus", "2");
        notice(1910, 191, "A", "1");
        notice(1911, 191, "I", "0");
        put(AF, 192, "applstatus", "2");
        put(AF, 193, "applstatus", "2");
        notice(1930, 193, "J", "1", "org", ref("bos_org", 9102L));
        onlyOrgVisible(3, TestData.ORG);

        OperationResult result = TestData.run(AF, "invalidnotice", option(), 190, 191, 192, 193);

        assertInvalid(1900);
        assertEquals("H", find(1902).getString("billstatus"));
        String errors = errors(result);
        assertTrue(errors.contains("的候选人进行失效操作"));
        assertEquals("I", find(1911).getString("billstatus"));
        assertTrue(errors.contains("录用通知单数据不存在。"));
        assertTrue(errors.contains("您没有【录用通知单】【失效】的数据规则权限。"));
        assertEquals("J", find(1930).getString("billstatus"));
        // The permission failure on file 193 creates no link.
        assertEquals(0, where("tsrsc_offerletterlink", "offernotice", 1930L).length);
    }

    @Test
    void invalidateFromTheNoticeTakesOnlySentOrAnsweredNotices() {
        put(AF, 194, "applstatus", "2");
        notice(1940, 194, "K", "1");
        notice(1941, 194, "A", "0");

        // Notice 1940 in K is invalidated, while 1941 in A is rejected and gets no invalid date.
        OperationResult result = TestData.run(NOT, "invalid", option(), 1940, 1941);

        assertInvalid(1940);
        assertTrue(errors(result).contains("的录用通知单进行失效操作"));
        assertEquals("A", find(1941).getString("billstatus"));
        assertNull(find(1941).get("noticeinvaliddate"));
    }
}
