/*
 * Runs the offer operations through TestData.run on a store that is emptied before each test, then
 * checks the error text and the stored state. Application files (AF) and offers (OFF) are seeded
 * with put, latest, newOffer and OfferJobsTest.offer. The cases cover save, newoffer, submit,
 * delete and deleteoffer, and the salary sub-page path. On that path, the option
 * "decadjtemp_childdata" makes save, submit or submiteffect record one kdtx_tcctry entry instead
 * of writing hcdm_decadjtemp. The errors helper asserts failure first, so it may only wrap runs
 * that are expected to fail.
 */
package kd.tsc.tsrsc.opplugin.offer;

import static kd.tsc.tsrsc.opplugin.TestData.ORG;
import static kd.tsc.tsrsc.opplugin.TestData.find;
import static kd.tsc.tsrsc.opplugin.TestData.obj;
import static kd.tsc.tsrsc.opplugin.TestData.option;
import static kd.tsc.tsrsc.opplugin.TestData.put;
import static kd.tsc.tsrsc.opplugin.TestData.ref;
import static kd.tsc.tsrsc.opplugin.TestData.run;
import static kd.tsc.tsrsc.opplugin.offer.OfferJobsTest.AF;
import static kd.tsc.tsrsc.opplugin.offer.OfferJobsTest.OFF;
import static kd.tsc.tsrsc.opplugin.offer.OfferJobsTest.offer;
import static kd.tsc.tsrsc.opplugin.offer.OfferJobsTest.offervis;
import static kd.tsc.tsrsc.opplugin.TestData.select;
import static kd.tsc.tsrsc.opplugin.offer.OfferJobsTest.success;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.tsc.tsrsc.opplugin.TestData;

/** The rules the offer jobs rest on: each validator's mistakes and each option that changes the path. */
class OfferRulesTest {

    /**
     * The value of the "decadjtemp_childdata" option. The amount 8000 is what the save test looks
     * for in the recorded childdata, and that test also checks that no hcdm_decadjtemp row is
     * written from it.
     */
    private static final String SUBPAGE = "{\"hcdm_decadjtemp\": {\"salarystd\": {\"id\": 9501}, \"amount\": 8000}}";

    @BeforeEach
    void setUp() {
        // The counts below depend on an empty store at the start, for example select(OFF).length
        // == 2 and the absence of wf_procinst and kdtx_tcctry rows.
        TestData.reset();
    }

    /** The messages of a failed result, one a line. */
    private static String errors(OperationResult result) {
        // Failing here means a run that unexpectedly succeeds is reported as such, not as an empty
        // message that quietly fails a later contains check.
        assertFalse(result.isSuccess());
        return TestData.errors(result);
    }

    /**
     * Builds an unsaved offer in status A in ORG, pointing at the file through appfile_id. The
     * extra arguments are key/value pairs set in order, so an odd count throws on more[i + 1].
     */
    private static DynamicObject newOffer(long appfile, Object... more) {
        DynamicObject offer = obj(OFF, "billstatus", "A", "appfile_id", appfile, "org", ref("bos_org", ORG));
        for (int i = 0; i < more.length; i += 2) {
            offer.set((String) more[i], more[i + 1]);
        }
        return offer;
    }

    /**
     * The billno "NO-id" is what the validators quote as "编号：NO-id". The field argument lets one
     * helper set either billstatus or inductionstatus on the latest record of a file.
     */
    private static void latest(String entity, long id, long appfile, String field, String status) {
        put(entity, id, "billno", "NO-" + id, "islatest", "1", field, status, "appfile", ref(AF, appfile));
    }

    /**
     * Offer 2000 has neither a position nor a job. The save is rejected, islatest stays unset and
     * the file keeps applstatus "2", so nothing is written when this rule fails.
     */
    @Test
    void saveNeedsAPositionOrAJob() {
        put(AF, 200, "applstatus", "2");
        put(OFF, 2000, "billstatus", "A", "appfile", ref(AF, 200));

        String message = errors(run(OFF, "save", option(), 2000));

        assertTrue(message.contains("岗位和职务不能同时为空"), message);
        assertNull(find(2000).get("islatest"));
        assertEquals("2", find(200).getString("applstatus"));
    }

    /**
     * Each new offer has a job, so only the file checks can reject it. File 210 is closed
     * (applstatus "3"). File 211 has a latest offer, notice and induction bill, each in a status
     * that counts as in flow. Files 212 and 213 have inductions with inductionstatus M and Q.
     */
    @Test
    void saveIsRejectedForAClosedFileOrWhileAnotherBillOfTheFileIsInFlow() {
        put(AF, 210, "applstatus", "3");
        latest(OFF, 2100, 210, "billstatus", "B");
        put(AF, 211, "applstatus", "2");
        latest(OFF, 2110, 211, "billstatus", "D");
        latest("tsrsc_offernotice", 2111, 211, "billstatus", "G");
        latest("tsrsc_induction", 2112, 211, "billstatus", "B");
        put(AF, 212, "applstatus", "2");
        latest("tsrsc_induction", 2120, 212, "inductionstatus", "M");
        put(AF, 213, "applstatus", "2");
        latest("tsrsc_induction", 2130, 213, "inductionstatus", "Q");
        DynamicObject[] offers = new DynamicObject[4];
        // Offer i gets id 2190 + i and file 210 + i. For example, i = 2 gives offer 2192 on file
        // 212, which is rejected because the induction has started.
        for (int i = 0; i < 4; i++) {
            offers[i] = newOffer(210 + i, "id", 2190L + i, "job", ref("hbjm_jobhr", 9201L));
        }

        String errors = errors(run(OFF, "save", option(), offers));

        assertTrue(errors.contains("候选人应聘已结束，无需再发起录用申请。"));
        // All three bills of file 211 are reported, so the check does not stop at the first bill
        // it finds in flow.
        assertTrue(errors.contains("录用申请单（编号：NO-2110）"), errors);
        assertTrue(errors.contains("录用通知单（编号：NO-2111）"), errors);
        assertTrue(errors.contains("入职协同申请单（编号：NO-2112）"), errors);
        assertTrue(errors.contains("入职流程已开始"));
        assertTrue(errors.contains("入职流程已结束"));
        // Only the seeded offers 2100 and 2110 are stored, so none of the four new offers
        // 2190–2193 was saved.
        assertEquals(2, select(OFF).length);
    }

    /**
     * The same rules reached from the file list. File 171 is open but its latest offer is in B.
     * File 173 reports both its notice in A and its induction in G.
     */
    @Test
    void newOfferIsRejectedForAClosedFileOrABillInFlow() {
        put(AF, 171, "applstatus", "2");
        latest(OFF, 1710, 171, "billstatus", "B");
        put(AF, 172, "applstatus", "3");
        latest(OFF, 1720, 172, "billstatus", "B");
        put(AF, 173, "applstatus", "2");
        latest("tsrsc_offernotice", 1730, 173, "billstatus", "A");
        latest("tsrsc_induction", 1731, 173, "billstatus", "G");
        put(AF, 174, "applstatus", "2");
        latest("tsrsc_induction", 1740, 174, "inductionstatus", "N");
        put(AF, 175, "applstatus", "2");
        latest("tsrsc_induction", 1750, 175, "inductionstatus", "R");

        String errors = errors(run(AF, "newoffer", option(), 171, 172, 173, 174, 175));

        assertTrue(errors.contains("录用申请单（编号：NO-1710）"), errors);
        assertTrue(errors.contains("候选人应聘已结束，无需再发起录用申请。"));
        assertTrue(errors.contains("录用通知单（编号：NO-1730）"));
        assertTrue(errors.contains("入职协同申请单（编号：NO-1731）"));
        assertTrue(errors.contains("入职流程已开始"));
        assertTrue(errors.contains("入职流程已结束"));
    }

    /**
     * No wf_procdef is seeded after the reset, so submit finds no process. The message is the
     * whole error text, the bill stays in A and no process instance is created.
     */
    @Test
    void submitNeedsAnEnabledSubmitProcess() {
        put(AF, 220, "applstatus", "2");
        offer(2200, 220, "A", "1", "2024-01-01");
        assertEquals("未匹配到工作流，请联系管理员配置。", errors(run(OFF, "submit", option(), 2200)));

        assertEquals("A", find(2200).getString("billstatus"));
        assertEquals(0, select("wf_procinst").length);
    }

    /**
     * File 141's only offer is in B, and file 142 has no offer at all. Offer 1430 is itself in A
     * but is still rejected with the past-draft message, because file 143 also holds 1431 in
     * status C.
     */
    @Test
    void deleteIsRejectedWithoutOffersOrWhenTheLatestOfferIsPastDraft() {
        put(AF, 141, "applstatus", "2");
        offer(1410, 141, "B", "1", "2024-01-01");
        put(AF, 142, "applstatus", "1");
        put(AF, 143, "applstatus", "2");
        offer(1430, 143, "A", "0", "2024-01-01");
        offer(1431, 143, "C", "1", "2024-02-01");

        // The file-list run joins the messages of both files into one text, while the form run
        // yields exactly the one message.
        String list = errors(run(AF, "deleteoffer", option(), 141, 142));
        String form = errors(run(OFF, "delete", option(), 1430));

        String pastDraft = "请选择状态为“暂存”的录用申请单进行删除。";
        assertTrue(list.contains(pastDraft));
        assertTrue(list.contains("录用申请单数据不存在。"));
        assertEquals(pastDraft, form);
        // Both rejected deletes leave their offers stored.
        assertNotNull(find(1410));
        assertNotNull(find(1430));
    }

    /**
     * Removing the only offer of file 145 moves its applstatus from "2" back to "1".
     */
    @Test
    void deletingTheLastOfferOfAFileSetsApplstatusBackToOne() {
        put(AF, 145, "applstatus", "2");
        offer(1450, 145, "A", "1", "2024-01-01");

        success(run(AF, "deleteoffer", option(), 145));

        assertNull(find(1450));
        assertEquals("1", find(145).getString("applstatus"));
    }

    /**
     * The offer's salaryparam is "0". A save with the sub-page option succeeds, writes no
     * hcdm_decadjtemp row and records one try keyed by source id, operation key and service name.
     */
    @Test
    void saveChecksTheSalarySubPageAndRecordsATccTry() {
        put(AF, 230, "applstatus", "2");
        offer(2300, 230, "A", "1", "2024-01-01");
        put(OFF, 2300, "salaryparam", "0");
        OperateOption withSubPage = option("decadjtemp_childdata", SUBPAGE);

        success(run(OFF, "save", withSubPage, 2300));

        assertEquals(0, select("hcdm_decadjtemp").length);
        DynamicObject[] tries = select("kdtx_tcctry");
        assertEquals(1, tries.length);
        assertEquals(2300L, tries[0].getLong("sourceid"));
        assertEquals("save", tries[0].getString("operationkey"));
        assertEquals("OfferDecAdjTempTCCService", tries[0].getString("service"));
        // childdata is stored as a map keyed by entity number, and its hcdm_decadjtemp entry must
        // still carry the 8000 from SUBPAGE.
        assertTrue(((Map<?, ?>) tries[0].get("childdata")).get("hcdm_decadjtemp").toString().contains("8000"));
    }

    /**
     * Offer 2400 has no salaryparam and is submitted with the sub-page. Offer 2410 has salaryparam
     * "1" and is submitted with the sub-page. Offer 2420 is saved without the option. Offer 2430
     * has salaryparam "TRUE" and goes through submiteffect. Only 2400 and 2430 end up with a try.
     */
    @Test
    void salaryIsSavedOnlyWhenEnabledAndSubPageDataIsGiven() {
        offervis(Boolean.TRUE);
        // An enabled submit process, so the submit does not stop with the "未匹配到工作流" error seen in
        // submitNeedsAnEnabledSubmitProcess.
        put("wf_procdef", 50, "entity", OFF, "operation", "submit", "enable", true);
        put(AF, 240, "applstatus", "2");
        offer(2400, 240, "A", "1", "2024-01-01");
        put(AF, 241, "applstatus", "2");
        offer(2410, 241, "A", "1", "2024-01-01");
        put(OFF, 2410, "salaryparam", "1");
        put(AF, 242, "applstatus", "2");
        offer(2420, 242, "A", "1", "2024-01-01");
        put(AF, 243, "applstatus", "2");
        offer(2430, 243, "A", "1", "2024-01-01");
        put(OFF, 2430, "salaryparam", "TRUE");
        OperateOption withSubPage = option("decadjtemp_childdata", SUBPAGE);

        success(run(OFF, "submit", withSubPage, 2400, 2410));
        success(run(OFF, "save", option(), 2420));
        success(run(OFF, "submiteffect", withSubPage, 2430));

        // toMap throws on a duplicate sourceid, so two tries for one offer would also fail this
        // test.
        Map<Long, String> tries = Arrays.stream(select("kdtx_tcctry"))
                .collect(Collectors.toMap(t -> t.getLong("sourceid"), t -> t.getString("operationkey")));
        assertEquals(2, tries.size(), tries.toString());
        assertEquals("submit", tries.get(2400L));
        assertEquals("submiteffect", tries.get(2430L));
        // submiteffect leaves offer 2430 in H.
        assertEquals("H", find(2430).getString("billstatus"));
    }
}
