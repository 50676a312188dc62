/*
 * Tests the submit operation on offer notices, run through TestData.run against the in-memory
 * store. Each test builds its notices, files and related bills with put, submits one or more ids
 * in a single run, then checks the result's errors and the stored records. setUp supplies the two
 * records every submit reads: an enabled workflow definition and an application parameter holding
 * the audit text.
 */
package kd.tsc.tsrsc.opplugin.offernotice;

import static kd.tsc.tsrsc.opplugin.TestData.ORG;
import static kd.tsc.tsrsc.opplugin.TestData.errors;
import static kd.tsc.tsrsc.opplugin.TestData.find;
import static kd.tsc.tsrsc.opplugin.TestData.obj;
import static kd.tsc.tsrsc.opplugin.TestData.option;
import static kd.tsc.tsrsc.opplugin.TestData.put;
import static kd.tsc.tsrsc.opplugin.TestData.ref;
import static kd.tsc.tsrsc.opplugin.TestData.rows;
import static kd.tsc.tsrsc.opplugin.offernotice.NoticeData.AF;
import static kd.tsc.tsrsc.opplugin.offernotice.NoticeData.NOT;
import static kd.tsc.tsrsc.opplugin.offernotice.NoticeData.notice;
import static kd.tsc.tsrsc.opplugin.offernotice.NoticeData.row;
import static kd.tsc.tsrsc.opplugin.offernotice.NoticeData.where;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.tsc.tsrsc.common.emnus.InductionStatusEnum;
import kd.tsc.tsrsc.opplugin.TestData;

/** Submitting a notice (tsrsc_offernotice submit). */
class OfferNoticeSubmitTest {

    @BeforeEach
    void setUp() {
        // Clears the store before each test, so records and ids from one test never reach the
        // next.
        TestData.reset();
        // Record 1 is the only workflow definition. submitNeedsAnEnabledWorkflowDefinition puts id
        // 1 again to turn it off.
        put("wf_procdef", 1, "entity", NOT, "operation", "submit", "enable", true);
        // This offervisaudit text is what a successful submit copies into approvecontent.
        put("tsrsc_appparam", 2, "org", ref("bos_org", ORG), "offervisaudit", "Audit text");
    }

    /** A draft notice of its own file (applstatus "2") with one enabled e-mail row to hr@x.com. */
    static void draft(long id, long appfile) {
        // Each draft gets its own file in applstatus "2"; a test closes one by setting "3".
        put(AF, appfile, "applstatus", "2");
        notice(id, appfile, "A", "1", "noticecheckinperson", true,
                "entryentity", rows(row("2", "email", "hr@x.com")));
    }

    @Test
    void submitTakesOffervisauditAndMakesTheNoticeTheOnlyLatest() {
        // Notice 2300 shares file 230 with the draft, so the submit must take the latest flag away
        // from it.
        notice(2300, 230, "L", "1");
        draft(2301, 230);
        // The draft starts as not latest, so the check below shows that submit sets the flag
        // rather than keeping it.
        put(NOT, 2301, "islatest", "0");

        OperationResult result = TestData.run(NOT, "submit", option(), 2301);

        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject submitted = find(2301);
        assertEquals("Audit text", submitted.getString("approvecontent"));
        assertEquals("B", submitted.getString("billstatus"));
        assertTrue(submitted.getBoolean("islatest"));
        assertFalse(find(2300).getBoolean("islatest"));
        // Submit also starts a workflow process instance whose business key is the notice id as a
        // string.
        assertEquals("running", where("wf_procinst", "businesskey", "2301")[0].getString("state"));
    }

    @Test
    void enabledRowsNeedWellFormedRecipients() {
        // Three drafts on files 231 to 233, each testing another recipient rule.
        draft(2311, 231);
        // an enabled SMS row without recipients; the e-mail row after it is not checked for emptiness
        put(NOT, 2311, "entryentity", rows(row("2", "shortMsg"), row("2", "email")));
        draft(2312, 232);
        // Notice 2312 fails three checks at once: the SMS number 12345, the main e-mail hr-at-x
        // and the copy address cc-at-x.
        DynamicObject mail = row("2", "email", "hr-at-x");
        mail.set("emailccpersonentry", rows(obj("cc", "emailccperson", "cc-at-x")));
        put(NOT, 2312, "entryentity", rows(row("2", "shortMsg", "12345"), mail));
        draft(2313, 233);
        // rows of type "1" follow noticecopiedperson, which is off: neither empty nor bad rows count
        put(NOT, 2313, "entryentity", rows(row("1", "email"), row("1", "email", "bad")));

        // The notices are checked one by one in one run, so 2313 is submitted even though 2312
        // fails.
        OperationResult result = TestData.run(NOT, "submit", option(), 2311, 2312, 2313);

        String errors = errors(result);
        assertTrue(errors.contains("请按要求填写“收件人”"));
        // The messages of one notice are joined by newlines: the phone error first, then one
        // e-mail error for the row and one for its copy address.
        assertTrue(errors.contains("手机号码格式不正确：12345\n邮箱格式不正确。\n邮箱格式不正确。"));
        // A rejected notice stays in billstatus A; a submitted one moves to B.
        assertEquals("A", find(2312).getString("billstatus"));
        assertEquals("B", find(2313).getString("billstatus"));
    }

    @Test
    void submitNeedsAnEnabledWorkflowDefinition() {
        draft(2321, 232);
        // Puts id 1 again with only enable false, so the definition set up in setUp is switched
        // off.
        put("wf_procdef", 1, "enable", false);
        assertTrue(errors(TestData.run(NOT, "submit", option(), 2321)).contains("未匹配到工作流"));
        assertEquals("A", find(2321).getString("billstatus"));
    }

    @Test
    void aClosedFileOrAnotherBillInFlowBlocksTheSubmit() {
        draft(2331, 233);
        // Status "3" closes file 233, which gives the "应聘已结束" message.
        put(AF, 233, "applstatus", "3");
        put("tsrsc_offer", 2330, "billno", "OF-9", "billstatus", "B", "islatest", "1", "appfile", ref(AF, 233));
        draft(2341, 234);
        // Offer 2340 is in status G and still counts as in flow, so its bill number OF-8 is named
        // in the error.
        put("tsrsc_offer", 2340, "billno", "OF-8", "billstatus", "G", "islatest", "1", "appfile", ref(AF, 234));
        draft(2351, 235);
        // Notice 2350 on the same file is in status D and blocks the draft 2351.
        notice(2350, 235, "D", "1");
        // the first induction is in approval (billstatus B); the others are approved and started or ended
        String[] inductionStatuses = {null, InductionStatusEnum.INITEMPING.getValue(),
            InductionStatusEnum.BEENEMP.getValue()};
        // Builds three files 236 to 238, each with a draft and an induction. For example, i = 1
        // gives notice 2371, file 237 and induction 2370 "IN-1" in status INITEMPING with
        // billstatus C.
        for (int i = 0; i < 3; i++) {
            draft(2361 + 10 * i, 236 + i);
            put("tsrsc_induction", 2360 + 10 * i, "billno", "IN-" + i, "inductionstatus", inductionStatuses[i],
                    "billstatus", i == 0 ? "B" : "C", "islatest", "1", "appfile", ref(AF, 236 + i));
        }

        // Six notices in one run: 2331 on the closed file, 2341 behind the offer, 2351 behind the
        // other notice, and 2361 to 2381 behind the three inductions.
        OperationResult result = TestData.run(NOT, "submit", option(), 2331, 2341, 2351, 2361, 2371, 2381);

        String errors = errors(result);
        assertTrue(errors.contains("候选人应聘已结束，无需再新增录用通知。"));
        assertTrue(errors.contains("流程中的录用申请单（编号：OF-8）"));
        // the notice submitted is latest and in draft too, but only the other notice blocks
        assertTrue(errors.contains("流程中的录用通知单（编号：NT-2350）"));
        assertFalse(errors.contains("NT-2351"));
        assertTrue(errors.contains("流程中的入职协同申请单（编号：IN-0）"));
        // From i = 1, an induction that has started.
        assertTrue(errors.contains("候选人入职流程已开始，请取消入职后，再新增录用通知。"));
        // From i = 2, an induction that has ended.
        assertTrue(errors.contains("候选人入职流程已结束，无需再新增录用通知。"));
        assertFalse(result.isSuccess());
        assertEquals("A", find(2341).getString("billstatus"));
    }
}
