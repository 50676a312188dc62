/*
 * Tests how the initemp and initempcheck operations of tsrsc_induction build an hom_onbrdinfo
 * onboarding bill from an induction and its related records. It also tests how submiteffect
 * creates or updates the hcf_candidate record. Field mappings seeded by seedMappings decide which
 * source fields reach each target: TOHOM entries fill the onboarding bill and TOHRC entries fill
 * the candidate and its sub-entities; InductionBillOpTest reuses them. seedInduction builds one
 * complete induction with its file, candidate, offer, change operations, code rule and salary
 * parameters. Each test then alters single fields to reach one branch: success, former employee,
 * failure with rollback, batch failure, rejections or the candidate sync.
 */
package kd.tsc.tsrsc.opplugin.induction;

import static kd.tsc.tsrsc.opplugin.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DataStore;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.tsc.tsrbd.common.enums.FieldSceneEnum;

/** Start onboarding (initemp, initempcheck) and the sync to the HR candidate record (SaveHcfInfoOp). */
class OnboardingOpTest {

    private static final String AF = "tsrsc_appfilesocial";

    private static final String IND = "tsrsc_induction";

    private static final String HOM = "hom_onbrdinfo";

    private static final String HCF = "hcf_candidate";

    @BeforeEach
    void setUp() {
        reset();
        seedMappings();
    }

    /** Enabled TOHOM and TOHRC field mappings, ids 9501-9510. */
    static void seedMappings() {
        // Each pair lists the target field first and the source field second, so here the offer's
        // billno becomes offerno on the onboarding bill.
        mapping(9501, FieldSceneEnum.TOHOM, "tsrsc_offer", HOM, "offerno", "billno");
        mapping(9502, FieldSceneEnum.TOHOM, IND, HOM, "ba_e_laborreltype", "laborreltype",
                "ba_e_laborrelstatus", "laborrelstatus");
        // recruitsource is filled from applchannel. initEmpBuildsTheOnboardingBill expects it to
        // hold 5131, the resacqmthd of channel 5130, not the id of the channel.
        mapping(9503, FieldSceneEnum.TOHOM, AF, HOM, "name", "name", "recruitsource", "applchannel");
        mapping(9504, FieldSceneEnum.TOHOM, "tsrsc_candidate", HOM, "gender", "gender");
        mapping(9505, FieldSceneEnum.TOHOM, "tsrsc_cancontactinfo", HOM, "phone", "phone");
        mapping(9506, FieldSceneEnum.TOHOM, "tsrsc_cancre", HOM, "certificatetype", "credentialstype",
                "certificatenumber", "number");
        // The TOHRC mappings 9507 to 9510 feed the candidate sync.
        // failedHomPreCheckKeepsThePreCandidate disables exactly these ids to leave that sync
        // without mappings.
        mapping(9507, FieldSceneEnum.TOHRC, AF, HCF, "name", "name");
        mapping(9508, FieldSceneEnum.TOHRC, "tsrsc_candidate", HCF, "gender", "gender");
        mapping(9509, FieldSceneEnum.TOHRC, "tsrsc_caneduexp", "hcf_caneduexp", "school", "school");
        mapping(9510, FieldSceneEnum.TOHRC, "tsrsc_canprework", "hcf_canprework", "company", "company");
    }

    /** One mapping; an hcf_ sub-entity target is not a main entity; pairs are target, source. */
    private static void mapping(long id, FieldSceneEnum scene, String source, String target, String... pairs) {
        // Builds one enabled entry per pair; for example, a pairs array of length 4 yields two
        // entries, for i = 0 and i = 2.
        DynamicObjectCollection entries = new DynamicObjectCollection();
        for (int i = 0; i < pairs.length; i += 2) {
            entries.add(obj("tsrbd_fieldmapping_entry", "isenable", true, "targetfield", pairs[i], "sourcefield", pairs[i + 1]));
        }
        // The scene is stored as the combined key of the enum and enable as the string 1.
        // ismainentity is true for hcf_candidate itself and for any target outside hcf_, and false
        // for hcf_caneduexp and hcf_canprework. sourceobj and targetobj carry the entity key as
        // both id and number.
        put("tsrbd_fieldmapping", id, "scene", scene.getCombKey(), "enable", "1",
                "ismainentity", HCF.equals(target) || !target.startsWith("hcf_"), "entryentity", entries,
                "sourceobj", obj("bos_entityobject", "id", source, "number", source),
                "targetobj", obj("bos_entityobject", "id", target, "number", target));
    }

    /** Induction IND#501 (C) of AF#500 with offer OFF#502 (C), precandidate H#5, and its onboarding data. */
    private static void seedInduction() {
        // Labor relation type 5101 and status 5102 are shared by both change operations, which
        // differ only in their chgcategory number. The tests expect 5112, with category 103010_N,
        // for a plain induction, and 5111, with 103010_S, when a former employee matches.
        put("hbss_laborreltype", 5101, "number", "LT");
        put("hbss_laborrelstatus", 5102, "number", "LS");
        put("hpfs_chgoperate", 5111, "laborreltype", ref("hbss_laborreltype", 5101),
                "laborrelstatus", ref("hbss_laborrelstatus", 5102), "chgcategory", obj("hpfs_chgcategory", "number", "103010_S"));
        put("hpfs_chgoperate", 5112, "laborreltype", ref("hbss_laborreltype", 5101),
                "laborrelstatus", ref("hbss_laborrelstatus", 5102), "chgcategory", obj("hpfs_chgcategory", "number", "103010_N"));
        // The code rule for hom_employeeno has prefix EMP and seq 0, so the first onboarding bill
        // gets the number EMP000001.
        put("bos_coderule", 5120, "entity", "hom_employeeno", "prefix", "EMP", "seq", 0L);
        put("hpfs_salaryparam", 5121, "org", ref("bos_org", ORG), "salary_comp_onbrd", false, "salary_nocomp_onbrd", true);
        // While salary here stays 1, the plain initemp writes no kdtx_tcctry row. The tests that
        // set it to 0 get one row, or fail when that TCC service is disabled.
        put("tsrsc_appparam", 5122, "org", ref("bos_org", ORG), "salary", "1", "synctoinduction", true);
        put("tsrbd_recruchnlnm", 5130, "resacqmthd", ref("tsrbd_resacqmthd", 5131));
        put(AF, 500, "name", "Wang Wu", "applchannel", ref("tsrbd_recruchnlnm", 5130), "applstatus", "2");
        // The candidate, contact and credential records link by plain long ids in appfileid and
        // candidate, not by ref. They feed the gender, phone and certificate mappings.
        put("tsrsc_candidate", 5000, "appfileid", 500L, "gender", "1");
        put("tsrsc_cancontactinfo", 5001, "candidate", 5000L, "phone", "13800000000");
        put("tsrsc_cancre", 5002, "candidate", 5000L, "number", "ID-1", "credentialstype", ref("hbss_credentialstype", 5140));
        // hcf_candidate 5 is the precandidate of the induction, and the onboarding bill is
        // expected to carry it as candidate.
        put(HCF, 5, "name", "Wang Wu");
        put("tsrsc_offer", 502, "appfile", ref(AF, 500), "billno", "OF-502", "billstatus", "C", "islatest", "1");
        // Induction 501 is the latest induction of file 500, with C in both billstatus and
        // inductionstatus, which initemp accepts. perorg is set because initemp rejects a bill
        // without one.
        put(IND, 501, "appfile", ref(AF, 500), "precandidate", ref(HCF, 5), "offer", ref("tsrsc_offer", 502),
                "islatest", "1", "billstatus", "C", "inductionstatus", "C", "perorg", ref("haos_adminorghr", 5150),
                "org", ref("bos_org", ORG), "laborreltype", ref("hbss_laborreltype", 5101),
                "laborrelstatus", ref("hbss_laborrelstatus", 5102));
    }

    @Test
    void initEmpBuildsTheOnboardingBill() {
        seedInduction();
        OperationResult result = run(IND, "initemp", option(), 501);
        assertTrue(result.isSuccess(), result.getMessage());

        // On success inductionstatus moves from C to N, and onbrdinfo holds the id of the new
        // onboarding bill.
        assertEquals("N", find(501).getString("inductionstatus"));
        DynamicObject hom = find(find(501).getLong("onbrdinfo"));
        assertEquals(HOM, hom.getDataEntityType().getName());
        assertEquals("EMP000001", hom.getString("billno"));
        assertEquals("OF-502", hom.getString("offerno"));
        assertEquals("Wang Wu", hom.getString("name"));
        assertEquals("1", hom.getString("gender"));
        assertEquals("13800000000", hom.getString("phone"));
        assertEquals("ID-1", hom.getString("certificatenumber"));
        assertEquals(5101L, hom.getLong("ba_e_laborreltype"));
        assertEquals(5131L, hom.getLong("recruitsource"));
        assertEquals(5112L, hom.getLong("affaction"));
        assertEquals(5L, hom.getLong("candidate"));
        // datasource and viewtype are set by initemp itself. viewtype becomes 1 in the test with a
        // former employee and salary 0.
        assertEquals("1", hom.getString("datasource"));
        assertEquals("0", hom.getString("viewtype"));
        assertTrue(hom.getBoolean("isshowsalary") && hom.getBoolean("ishandlesalary"));
        assertEquals(0, select("kdtx_tcctry").length);
    }

    @Test
    void initEmpForAFormerEmployeeWithJobClassesAndSalarySync() {
        seedInduction();
        // A former employee whose credential number and type equal the candidate's ID-1 switches
        // affaction to 5111.
        put("hom_formeremployee", 5160, "number", "ID-1", "credentialstype", ref("hbss_credentialstype", 5140));
        put("hbjm_jobscmhr", 5181, "number", "S1");
        // Job 5180 lists two job classes, but only 5181 is stored as a record, and ajobscm on the
        // bill ends up as 5181.
        put("hbjm_jobhr", 5180, "jobscm", rows(obj("hbjm_jobhr_scm", "fbasedataid", ref("hbjm_jobscmhr", 5181)),
                obj("hbjm_jobhr_scm", "fbasedataid", ref("hbjm_jobscmhr", 5182))));
        // The test relies on put with an existing id changing only the named fields, so the other
        // seeded fields of 501 stay.
        put(IND, 501, "job", ref("hbjm_jobhr", 5180));
        // With salary 0, initemp registers one kdtx_tcctry row. That row links offer 502 as source
        // and the new bill as target, with the bill's number as biznumber.
        put("tsrsc_appparam", 5122, "salary", "0");

        OperationResult result = run(IND, "initemp", option(), 501);
        assertTrue(result.isSuccess(), result.getMessage());
        long homId = find(501).getLong("onbrdinfo");
        DynamicObject hom = find(homId);
        assertEquals(5111L, hom.getLong("affaction"));
        assertEquals("1", hom.getString("viewtype"));
        assertEquals(5181L, hom.getLong("ajobscm"));
        DynamicObject[] tries = select("kdtx_tcctry");
        assertEquals(1, tries.length);
        assertEquals("offer_dec_to_onbrd_save", tries[0].getString("txcode"));
        assertEquals("OfferDecToOnBrdTCCService", tries[0].getString("service"));
        assertEquals(502L, tries[0].getLong("sourceid"));
        assertEquals(homId, tries[0].getLong("targetid"));
        assertEquals(hom.getString("billno"), tries[0].getString("biznumber"));
    }

    @Test
    void initEmpFailureKeepsTheFailStatusAndRemovesTheBill() {
        seedInduction();
        put("tsrsc_appparam", 5122, "salary", "0");
        // Disabling the TCC service makes the salary sync step fail.
        put("kdtx_tccservice", 5170, "service", "OfferDecToOnBrdTCCService", "enable", false);
        OperationResult result = run(IND, "initemp", option(), 501);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("TCC校验失败"), result.getMessage());
        // The induction takes status O and keeps the id in onbrdinfo. The onboarding bill and the
        // try row are gone, so the failure undoes those writes but not the status and the
        // reference.
        assertEquals("O", find(501).getString("inductionstatus"));
        assertTrue(find(501).getLong("onbrdinfo") > 0L);
        assertNull(find(find(501).getLong("onbrdinfo")));
        assertEquals(0, select(HOM).length);
        assertEquals(0, select("kdtx_tcctry").length);

        // Without any change operation the lookup finds no match, and the run fails with no
        // onboarding bill kept. The status is set back to C first so the round starts from the
        // seeded state.
        DataStore.remove("hpfs_chgoperate", 5111);
        DataStore.remove("hpfs_chgoperate", 5112);
        put(IND, 501, "inductionstatus", "C");
        result = run(IND, "initemp", option(), 501);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("没有匹配的“变动操作”"), result.getMessage());
        assertEquals("O", find(501).getString("inductionstatus"));
        assertEquals(0, select(HOM).length);

        // Disabling all six TOHOM mappings, 9501 to 9506, makes initemp return the message
        // fieldMappings is empty. The status then ends as M, not O.
        for (long id = 9501; id <= 9506; id++) {
            put("tsrbd_fieldmapping", id, "enable", "0");
        }
        put(IND, 501, "inductionstatus", "C");
        result = run(IND, "initemp", option(), 501);
        assertEquals("fieldMappings is empty", result.getMessage());
        assertEquals("M", find(501).getString("inductionstatus"));
    }

    @Test
    void oneFailedBillFailsTheWholeBatch() {
        seedInduction();
        DynamicObject bill = find(501);
        // The same loaded object gets id 503 and then 504 and is stored after each change, which
        // yields two more copies of bill 501.
        for (long id : new long[] {503, 504}) {
            bill.set("id", id);
            DataStore.put(bill);
        }
        // Only 503 gets a labor relation type that has no change operation.
        put(IND, 503, "laborreltype", ref("hbss_laborreltype", 5190));

        OperationResult result = run(IND, "initemp", option(), 501, 503, 504);

        // The failure of that one bill marks all three bills O and leaves no onboarding bill for
        // the other two.
        assertTrue(result.getMessage().contains("没有匹配的“变动操作”"), result.getMessage());
        for (long id : new long[] {501, 503, 504}) {
            assertEquals("O", find(id).getString("inductionstatus"));
        }
        assertEquals(0, select(HOM).length);
    }

    @Test
    void initEmpRejectsStatusPersonnelOrgAndDataRule() {
        seedInduction();
        // initemp does not accept status A, so the bill is rejected and its status left unchanged.
        put(IND, 501, "inductionstatus", "A");
        OperationResult result = run(IND, "initemp", option(), 501);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("审批通过/免审批/发起入职失败"));
        assertEquals("A", find(501).getString("inductionstatus"));

        // Status O passes the status check, so the missing perorg is what gets reported.
        put(IND, 501, "inductionstatus", "O", "perorg", null);
        assertTrue(run(IND, "initemp", option(), 501).getMessage().contains("人事管理组织"));

        put(IND, 501, "perorg", ref("haos_adminorghr", 5150));
        // A data rule for the current user on tsrsc_induction, with a condition on org, makes
        // initemp fail with the data-rule message. The status and the bill count stay unchanged.
        put("perm_datarule", 5190, "user", USER, "entity", IND, "permitem", "47150e89000000ac",
                "property", "org", "cp", "=", "value", "1");
        result = run(IND, "initemp", option(), 501);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("【发起入职】的数据规则权限"));
        assertEquals("O", find(501).getString("inductionstatus"));
        assertEquals(0, select(HOM).length);
    }

    @Test
    void initEmpCheckValidatesWithoutChanges() {
        seedInduction();
        // initempcheck only validates: success comes with a null message and the status stays C.
        OperationResult result = run(IND, "initempcheck", option(), 501);
        assertTrue(result.isSuccess(), result.getMessage());
        assertNull(result.getMessage());
        assertEquals("C", find(501).getString("inductionstatus"));

        put(IND, 501, "perorg", null);
        // Run on file 500 instead, the check reaches the file's induction and reports the missing
        // perorg.
        result = run(AF, "initempcheck", option(), 500);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("人事管理组织"));
        assertEquals(0, select(HOM).length);
    }

    @Test
    void submitSyncsTheCandidateToHcf() {
        put(AF, 600, "name", "Sun Qi", "applstatus", "1");
        put("tsrsc_candidate", 6000, "appfileid", 600L, "gender", "2");
        put("tsrsc_caneduexp", 6001, "candidate", 6000L, "school", "PKU");
        put("tsrsc_caneduexp", 6002, "candidate", 6000L, "school", "THU");
        put("tsrsc_canprework", 6003, "candidate", 6000L, "company", "ACME");
        // Bill 601 has no precandidate, so submiteffect creates an hcf_candidate and its
        // sub-records from the TOHRC mappings; no onboarding bill is made.
        put(IND, 601, "appfile", ref(AF, 600), "job", ref("hbjm_jobhr", 6010), "billstatus", "A");

        OperationResult result = run(IND, "submiteffect", option(), 601);
        assertTrue(result.isSuccess(), result.getMessage());
        long hcfId = find(601).getLong("precandidate");
        assertEquals("Sun Qi", find(hcfId).getString("name"));
        assertEquals("2", find(hcfId).getString("gender"));
        // Both education records of candidate 6000 are copied and linked to the new candidate id.
        assertEquals(2, select("hcf_caneduexp", new QFilter("candidate", "=", hcfId)).length);
        assertEquals("ACME", select("hcf_canprework", new QFilter("candidate", "=", hcfId))[0].getString("company"));
        assertEquals(0, select(HOM).length);

        // For the second round the name changes, education 6002 is detached from the candidate,
        // and the work record's company changes.
        put(AF, 600, "name", "Sun Qi Jr");
        put("tsrsc_caneduexp", 6002, "candidate", 0L);
        put("tsrsc_canprework", 6003, "company", "Initech");
        assertTrue(run(IND, "submiteffect", option(), 601).isSuccess());
        // The same candidate is reused and updated. Its education rows are replaced so that only
        // PKU remains, and the single work row holds the new company.
        assertEquals(hcfId, find(601).getLong("precandidate"));
        assertEquals("Sun Qi Jr", find(hcfId).getString("name"));
        DynamicObject[] edus = select("hcf_caneduexp");
        assertEquals(1, edus.length);
        assertEquals("PKU", edus[0].getString("school"));
        DynamicObject[] works = select("hcf_canprework");
        assertEquals(1, works.length);
        assertEquals("Initech", works[0].getString("company"));
    }

    @Test
    void aResubmittedBillWithoutACandidateGetsANewOne() {
        put(AF, 600, "name", "Sun Qi", "applstatus", "1");
        // A bill in status D without a precandidate still creates a candidate on resubmission and
        // stores its id.
        put(IND, 604, "appfile", ref(AF, 600), "job", ref("hbjm_jobhr", 6010), "billstatus", "D",
                "inductionstatus", "D");

        OperationResult result = run(IND, "submiteffect", option(), 604);

        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals("Sun Qi", find(find(604).getLong("precandidate")).getString("name"));
    }

    @Test
    void failedHomPreCheckKeepsThePreCandidate() {
        put(AF, 600, "name", "Sun Qi", "applstatus", "1");
        // Labor relation 6020 with status 6021 has no change operation, so the check fails after
        // the candidate was created. precandidate stays set and billstatus stays A.
        put(IND, 602, "appfile", ref(AF, 600), "job", ref("hbjm_jobhr", 6010), "billstatus", "A",
                "laborreltype", ref("hbss_laborreltype", 6020), "laborrelstatus", ref("hbss_laborrelstatus", 6021));

        OperationResult result = run(IND, "submiteffect", option(), 602);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("没有匹配的“变动操作”"), result.getMessage());
        assertTrue(find(602).getLong("precandidate") > 0L);
        assertEquals("A", find(602).getString("billstatus"));

        // With the TOHRC mappings disabled, the empty-mapping message comes before any candidate
        // is made. No hcf_candidate exists afterwards and precandidate stays 0.
        for (long id = 9507; id <= 9510; id++) {
            put("tsrbd_fieldmapping", id, "enable", "0");
        }
        put(IND, 603, "appfile", ref(AF, 600), "job", ref("hbjm_jobhr", 6010), "billstatus", "A");
        result = run(IND, "submiteffect", option(), 603);
        assertEquals("fieldMappings is empty", result.getMessage());
        assertEquals(0, select(HCF).length);
        assertEquals(0L, find(603).getLong("precandidate"));
    }
}
