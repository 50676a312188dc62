/*
 * Tests three operations on offer notices: the newnotice check on application files, deletenotice
 * from the file list, and delete on the notice form. Each test resets the store, seeds files and
 * notices through NoticeData or put, runs one operation over several ids and then inspects the
 * success ids, the joined error text and the stored records. The delete cases check the draft-only
 * rule and what happens after a delete: the older notice becomes latest again, or the file's
 * applstatus returns to "1" when no notice is left.
 */
package kd.tsc.tsrsc.opplugin.offernotice;

import static kd.tsc.tsrsc.opplugin.TestData.date;
import static kd.tsc.tsrsc.opplugin.TestData.errors;
import static kd.tsc.tsrsc.opplugin.TestData.find;
import static kd.tsc.tsrsc.opplugin.TestData.option;
import static kd.tsc.tsrsc.opplugin.TestData.put;
import static kd.tsc.tsrsc.opplugin.TestData.ref;
import static kd.tsc.tsrsc.opplugin.offernotice.NoticeData.AF;
import static kd.tsc.tsrsc.opplugin.offernotice.NoticeData.NOT;
import static kd.tsc.tsrsc.opplugin.offernotice.NoticeData.notice;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.tsc.tsrsc.common.emnus.InductionStatusEnum;
import kd.tsc.tsrsc.opplugin.TestData;

/** OfferNoticeNewOp, OfferNoticeDeleteOp (file list) and OfferNoticeDetailDeleteOp (notice delete). */
class OfferNoticeNewDeleteTest {

    @BeforeEach
    void setUp() {
        // Each test needs an empty store, because the checks look up the latest records per file.
        TestData.reset();
    }

    @Test
    void newNoticeCheckRejectsClosedFilesAndBillsInFlow() {
        // File 170's latest notice is in L, and it is the only file expected to pass. File 171 is
        // closed (applstatus "3"). File 172 has a latest offer, notice and induction. File 173 has
        // an induction in billstatus B.
        put(AF, 170, "applstatus", "2");
        notice(1700, 170, "L", "1");
        put(AF, 171, "applstatus", "3");
        put("tsrsc_offer", 1710, "billno", "OF-9", "billstatus", "B", "islatest", "1", "appfile", ref(AF, 171));
        put(AF, 172, "applstatus", "2");
        put("tsrsc_offer", 1720, "billno", "OF-8", "billstatus", "A", "islatest", "1", "appfile", ref(AF, 172));
        notice(1721, 172, "G", "1");
        put("tsrsc_induction", 1722, "billno", "IN-7", "islatest", "1", "appfile", ref(AF, 172),
                "inductionstatus", InductionStatusEnum.LEVELOFFICE.getValue());
        put(AF, 173, "applstatus", "2");
        put("tsrsc_induction", 1730, "billno", "IN-6", "islatest", "1", "appfile", ref(AF, 173), "billstatus", "B");

        OperationResult result = TestData.run(AF, "newnotice", option(), 170, 171, 172, 173);

        // Only file 170 succeeds, so a latest notice in L does not block a new one.
        assertEquals(Collections.singletonList(170L), result.getSuccessPkIds());
        String errors = errors(result);
        assertTrue(errors.contains("候选人应聘已结束，无需再新增录用通知。"));
        // File 172 has three reasons to be rejected, and the assertions below expect a message for
        // each of them.
        assertTrue(errors.contains("流程中的录用申请单（编号：OF-8）"), errors);
        assertTrue(errors.contains("流程中的录用通知单（编号：NT-1721）"), errors);
        assertTrue(errors.contains("候选人入职流程已结束"), errors);
        assertTrue(errors.contains("流程中的入职协同申请单（编号：IN-6）"), errors);
    }

    /**
     * File 140's latest notice 1401 is a draft and is deleted, and the older notice 1400 (C,
     * created earlier) becomes latest again. File 141's latest notice is in B. File 142 has no
     * notice.
     */
    @Test
    void deleteNoticeFromTheFileListDeletesTheDraftAndRestoresTheLatest() {
        put(AF, 140, "applstatus", "2");
        notice(1400, 140, "C", "0", "createtime", date("2024-01-01"));
        notice(1401, 140, "A", "1", "createtime", date("2024-02-01"));
        put(AF, 141, "applstatus", "2");
        notice(1410, 141, "B", "1");
        put(AF, 142, "applstatus", "2");

        OperationResult result = TestData.run(AF, "deletenotice", option(), 140, 141, 142);

        assertNull(find(1401));
        assertTrue(find(1400).getBoolean("islatest"));
        // File 140 still has a notice, so its applstatus stays "2".
        assertEquals("2", find(140).getString("applstatus"));
        String errors = errors(result);
        assertTrue(errors.contains("请选择状态为“暂存”的录用通知单进行删除。"));
        assertNotNull(find(1410));
        assertTrue(errors.contains("录用通知单数据不存在。"));

        // deleting a file's only notice leaves the file with nothing: applstatus "1"
        put(AF, 143, "applstatus", "2");
        // A file whose only notice is a draft is used for the reset to "1".
        notice(1430, 143, "A", "1");
        assertTrue(TestData.run(AF, "deletenotice", option(), 143).isSuccess());
        assertNull(find(1430));
        assertEquals("1", find(143).getString("applstatus"));
    }

    /**
     * Notice 1501 is the latest draft of file 150 and is deleted. Notice 1510 is also in A, but
     * file 151's latest notice is 1511 in C, so 1510 is rejected and kept. Notice 1520 is the only
     * notice of file 152.
     */
    @Test
    void deleteFromTheNoticeTakesOnlyDraftsAndRestoresTheLatest() {
        put(AF, 150, "applstatus", "2");
        notice(1500, 150, "H", "0", "createtime", date("2024-01-01"));
        notice(1501, 150, "A", "1", "createtime", date("2024-02-01"));
        put(AF, 151, "applstatus", "2");
        notice(1510, 151, "A", "0");
        notice(1511, 151, "C", "1");
        put(AF, 152, "applstatus", "2");
        notice(1520, 152, "A", "1");

        OperationResult result = TestData.run(NOT, "delete", option(), 1501, 1510, 1520);

        assertNull(find(1501));
        assertTrue(find(1500).getBoolean("islatest"));
        // the file left without notices goes back to "1"; the one that keeps an older notice stays "2"
        assertEquals("1", find(152).getString("applstatus"));
        assertEquals("2", find(150).getString("applstatus"));
        assertTrue(errors(result).contains("请选择状态为“暂存”的录用通知单进行删除。"));
        assertNotNull(find(1510));
        // One rejected id makes the whole result unsuccessful, even though 1501 and 1520 were
        // handled.
        assertFalse(result.isSuccess());
    }
}
