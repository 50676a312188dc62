/*
 * Exercises the induction bill operations on tsrsc_induction: submit effect, save, submit, discard
 * and delete. It also runs newinductioncheck and newinductionconfirmcheck on the application file.
 * setUp clears the data, seeds the field mappings from OnboardingOpTest, and adds application file
 * 9 and an org parameter whose coopvis text the bill is expected to copy into approvecontent. Each
 * test stores records with put and runs one operation by entity and operation key. It then reads
 * the records back with find to check the flags, statuses and messages.
 */
package kd.tsc.tsrsc.opplugin.induction;

import static kd.tsc.tsrsc.opplugin.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

/** Induction bookkeeping, submit, discard, delete and the new-induction checks of the file list. */
class InductionBillOpTest {

    /**
     * Entity key of the application file that each induction refers to through its appfile field.
     */
    private static final String AF = "tsrsc_appfilesocial";

    private static final String IND = "tsrsc_induction";

    @BeforeEach
    void setUp() {
        // reset runs first so that records from one test never reach the next. The mappings are
        // seeded because the submit paths sync the candidate, and they fail with an empty-mapping
        // message when no mapping is enabled.
        reset();
        OnboardingOpTest.seedMappings();
        put(AF, 9, "name", "Li Si", "applstatus", "1");
        // Submit and submit effect are expected to copy this coopvis text, Approve X, into
        // approvecontent. Save leaves approvecontent null.
        put("tsrsc_appparam", 10, "org", ref("bos_org", ORG), "coopvis", "Approve X");
    }

    @Test
    void submitEffectMakesTheBillTheOnlyLatestInduction() {
        // Bill 89 starts as the latest induction of file 9, so the test can see the flag move over
        // to bill 90.
        put(IND, 89, "appfile", ref(AF, 9), "islatest", "1", "inductionstatus", "C");
        put(IND, 90, "appfile", ref(AF, 9), "org", ref("bos_org", ORG), "position", ref("hbpm_positionhr", 11),
                "billstatus", "A", "islatest", "0");

        OperationResult result = run(IND, "submiteffect", option(), 90);
        assertTrue(result.isSuccess(), result.getMessage());
        // Submit effect sets both billstatus and inductionstatus to H.
        assertEquals("H", find(90).getString("billstatus"));
        assertEquals("H", find(90).getString("inductionstatus"));
        assertEquals("Approve X", find(90).getString("approvecontent"));
        assertEquals("1", find(90).getString("islatest"));
        assertEquals("0", find(89).getString("islatest"));
        // The applstatus of the file moves from 1, as seeded in setUp, to 2.
        assertEquals("2", find(9).getString("applstatus"));
    }

    @Test
    void saveCopiesTheStatusAndNeedsAPositionOrJob() {
        // A job alone satisfies the position-or-job rule, which bill 94 below breaks.
        put(IND, 93, "appfile", ref(AF, 9), "org", ref("bos_org", ORG), "job", ref("hbjm_jobhr", 12),
                "billstatus", "A", "islatest", "0");
        assertTrue(run(IND, "save", option(), 93).isSuccess());
        // Save copies billstatus A into inductionstatus and marks the bill latest, but it leaves
        // approvecontent empty.
        assertEquals("A", find(93).getString("inductionstatus"));
        assertEquals("1", find(93).getString("islatest"));
        assertNull(find(93).get("approvecontent"));

        // Bill 94 has neither position nor job, so save must fail with the message that both may
        // not be empty. inductionstatus stays unset because nothing is written.
        put(IND, 94, "appfile", ref(AF, 9), "billstatus", "A");
        OperationResult result = run(IND, "save", option(), 94);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("岗位和职务不能同时为空"));
        assertNull(find(94).get("inductionstatus"));
    }

    @Test
    void submitNeedsAnEnabledWorkflow() {
        put(IND, 92, "appfile", ref(AF, 9), "org", ref("bos_org", ORG), "job", ref("hbjm_jobhr", 12),
                "billstatus", "A");
        // No enabled wf_procdef exists yet, so submit fails with the no-workflow message and
        // billstatus stays A.
        OperationResult result = run(IND, "submit", option(), 92);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("未匹配到工作流"));

        assertEquals("A", find(92).getString("billstatus"));

        // An enabled process definition for this entity and the submit operation lets the same
        // bill pass. The bill then gets status B and the coopvis text, and one process instance is
        // created.
        put("wf_procdef", 96, "entity", IND, "operation", "submit", "enable", true);
        result = run(IND, "submit", option(), 92);
        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals("B", find(92).getString("inductionstatus"));
        assertEquals("Approve X", find(92).getString("approvecontent"));
        assertEquals(1, select("wf_procinst").length);
    }

    @Test
    void discardAbandonsTheRunningProcess() {
        put(IND, 91, "appfile", ref(AF, 9), "billstatus", "B");
        // The running instance is tied to the bill by its entity and by a businesskey equal to the
        // bill id as a string.
        put("wf_procinst", 97, "entity", IND, "businesskey", "91", "state", "running");

        assertTrue(run(IND, "discard", option(), 91).isSuccess());
        assertEquals("abandoned", find(97).getString("state"));
        // Discard sets the instance to abandoned and the billstatus of the bill to F.
        assertEquals("F", find(91).getString("billstatus"));
    }

    @Test
    void deleteMakesTheNewestRemainingInductionLatest() {
        put(AF, 8, "applstatus", "2");
        // File 8 has three inductions with rising createtime. Deleting the latest one, 81, must
        // pass the flag to 80, the newest bill left, and not to 79.
        put(IND, 79, "appfile", ref(AF, 8), "createtime", date("2023-12-01"), "islatest", "0");
        put(IND, 80, "appfile", ref(AF, 8), "createtime", date("2024-01-01"), "islatest", "0");
        put(IND, 81, "appfile", ref(AF, 8), "createtime", date("2024-02-01"), "islatest", "1", "billstatus", "A");

        assertTrue(run(IND, "delete", option(), 81).isSuccess());
        assertNull(find(81));
        assertEquals("1", find(80).getString("islatest"));
        assertEquals("0", find(79).getString("islatest"));
        // Deleting the induction leaves the applstatus of the file at 2.
        assertEquals("2", find(8).getString("applstatus"));
    }

    @Test
    void newInductionCheckReturnsTheBlockingStateAsMessage() {
        // Each file shows one blocking case. File 120 has a latest offer in status G, 121 has
        // applstatus 3, 122 has a latest induction in status N, and 123 has a latest offer notice
        // in status A.
        put(AF, 120, "applstatus", "2");
        put("tsrsc_offer", 1200, "appfile", ref(AF, 120), "islatest", "1", "billstatus", "G", "billno", "OF-001");
        put(AF, 121, "applstatus", "3");
        put(AF, 122, "applstatus", "2");
        put(IND, 1220, "appfile", ref(AF, 122), "islatest", "1", "inductionstatus", "N", "billno", "IN-1");
        put(AF, 123, "applstatus", "2");
        put("tsrsc_offernotice", 1230, "appfile", ref(AF, 123), "islatest", "1", "billstatus", "A", "billno", "ON-1");

        // The check still succeeds; the block shows up only in the message, which names the
        // blocking bill by its billno.
        OperationResult result = run(AF, "newinductioncheck", option(), 120);
        assertTrue(result.isSuccess());
        assertTrue(result.getMessage().contains("录用申请单（编号：OF-001）"));
        assertTrue(run(AF, "newinductioncheck", option(), 121).getMessage().contains("候选人应聘已结束"));
        assertTrue(run(AF, "newinductioncheck", option(), 122).getMessage().contains("入职流程已开始"));
        // Passing ignoreInductionId with the id of induction 1220 makes the check skip that bill,
        // so file 122 then gets no message.
        assertNull(run(AF, "newinductioncheck", option("ignoreInductionId", "1220"), 122).getMessage());
        assertTrue(run(AF, "newinductioncheck", option(), 123).getMessage().contains("录用通知单（编号：ON-1）"));
    }

    @Test
    void confirmCheckJoinsThePromptsOfTheFiles() {
        put(AF, 130, "applstatus", "2");
        put("tsrsc_offer", 1300, "appfile", ref(AF, 130), "islatest", "1", "billstatus", "E", "billno", "OF-2");
        put("tsrsc_offernotice", 1301, "appfile", ref(AF, 130), "islatest", "1", "billstatus", "K", "billno", "ON-3");
        put(AF, 131, "applstatus", "2");
        put("tsrsc_offer", 1310, "appfile", ref(AF, 131), "islatest", "1", "billstatus", "C", "billno", "OF-4");
        put(AF, 132, "applstatus", "2");
        put("tsrsc_offer", 1320, "appfile", ref(AF, 132), "islatest", "1", "billstatus", "E", "billno", "OF-5");

        // One run over three files joins their prompts with CRLF. The order is the offer of file
        // 130, the offer of file 132, then the offer notice of file 130, so the offer prompts come
        // before the notice prompts.
        OperationResult result = run(AF, "newinductionconfirmcheck", option(), 130, 131, 132);
        assertTrue(result.isSuccess());
        String[] lines = result.getMessage().split("\r\n");
        assertEquals(3, lines.length);
        assertTrue(lines[0].contains("录用审批未通过（编号：OF-2）"));
        assertTrue(lines[1].contains("OF-5"));
        assertTrue(lines[2].contains("ON-3"));
        // An offer in status C raises no prompt, so file 131 run alone gives a null message.
        assertNull(run(AF, "newinductionconfirmcheck", option(), 131).getMessage());
    }
}
