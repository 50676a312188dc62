/*
 * Runs cancelemp and cancelempcheck on induction bill 70, which points through onbrdinfo at
 * onboarding record 700, set up at status N with enrollstatus "1". The enrollstatus picks the
 * path: "1" deletes the record, "2" terminates it only once terminateMsg carries the breakup data,
 * and "3" is rejected. Each result names its prompt through user_confirm_flag, and cancelemp
 * stores its changes even when isSuccess is false. A single rejected bill stops the whole batch.
 */
package kd.tsc.tsrsc.opplugin.induction;

import static kd.tsc.tsrsc.opplugin.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;

/** Cancel onboarding (cancelemp) and its check (cancelempcheck). */
class CancelEmpOpTest {

    private static final String IND = "tsrsc_induction";

    private static final String HOM = "hom_onbrdinfo";

    @BeforeEach
    void setUp() {
        reset();
        put("tsrsc_appfilesocial", 69, "applstatus", "2");
        put("hcf_candidate", 7, "name", "Zhou");
        put(HOM, 700, "enrollstatus", "1");
        // onbrdinfo holds the plain id 700L rather than a reference, and find(700) reads that
        // linked record.
        put(IND, 70, "appfile", ref("tsrsc_appfilesocial", 69), "islatest", "1", "inductionstatus", "N",
                "onbrdinfo", 700L, "precandidate", ref("hcf_candidate", 7), "org", ref("bos_org", ORG));
    }

    @Test
    void cancelDeletesAWaitingBill() {
        // Record 700 is deleted, the bill moves to S and keeps its precandidate, yet the result is
        // still unsuccessful, carrying the deletion prompt and flag CancleEmpValidator1.
        OperationResult result = run(IND, "cancelemp", option(), 70);
        assertNull(find(700));
        assertEquals("S", find(70).getString("inductionstatus"));
        assertEquals(7L, find(70).getLong("precandidate"));
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("入职办理单将被删除"));
        assertEquals("CancleEmpValidator1", result.getCustomData().get("user_confirm_flag"));
    }

    @Test
    void cancelTerminatesABillInProcess() {
        // Under enrollstatus "2", a run without terminateMsg only returns the CancleEmpValidator2
        // prompt, so the bill stays at N.
        put(HOM, 700, "enrollstatus", "2");
        put("hbss_onbrdbreakuptype", 701, "number", "T1");
        put("hbss_onbrdbreakupreason", 702, "number", "R1");
        put(IND, 70, "precandidate", ref("hcf_candidate", 8));
        OperationResult result = run(IND, "cancelemp", option(), 70);
        assertEquals("N", find(70).getString("inductionstatus"));
        assertEquals("CancleEmpValidator2", result.getCustomData().get("user_confirm_flag"));

        Map<String, Object> terminate = new HashMap<>();
        terminate.put("breakuptype", 701L);
        terminate.put("breakupreason", 702L);
        terminate.put("breakupremarks", "moved away");
        // terminateMsg is a Base64-serialized map of breakup type id, reason id and remarks. With
        // it, record 700 stores those three values, the bill moves to S and precandidate is
        // cleared.
        result = run(IND, "cancelemp", option("terminateMsg", SerializationUtils.serializeToBase64(terminate)), 70);
        assertTrue(result.getMessage().contains("入职办理活动将被终止"));
        assertEquals(701L, find(700).getLong("breakuptype"));
        assertEquals(702L, find(700).getLong("breakupreason"));
        assertEquals("moved away", find(700).getString("breakupremarks"));
        assertEquals("S", find(70).getString("inductionstatus"));
        assertNull(find(70).get("precandidate"));
    }

    @Test
    void cancelRejectsFinishedOrMissingBillsAndBlockingStatuses() {
        put(HOM, 700, "enrollstatus", "3");
        OperationResult result = run(IND, "cancelemp", option(), 70);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("已入职/入职终止"));

        // Id 799 is not stored, so the linked record counts as missing; status O is then refused
        // with its own message.
        put(IND, 70, "onbrdinfo", 799L);
        assertTrue(run(IND, "cancelemp", option(), 70).getMessage().contains("入职办理单不存在"));

        put(IND, 70, "onbrdinfo", 700L, "inductionstatus", "O");
        assertTrue(run(IND, "cancelemp", option(), 70).getMessage().contains("发起入职成功"));

        put(IND, 70, "inductionstatus", "N");
        // This data rule ties USER's permission on the induction entity to org values other than
        // ORG, so bill 70 (org ORG) is refused with the data-rule message and neither record
        // changes.
        put("perm_datarule", 710, "user", USER, "entity", IND, "permitem", "47150e89000000ac",
                "property", "org", "cp", "!=", "value", String.valueOf(ORG));
        assertTrue(run(IND, "cancelemp", option(), 70).getMessage().contains("【取消入职】的数据规则权限"));
        assertEquals("N", find(70).getString("inductionstatus"));
        assertNotNull(find(700));
    }

    @Test
    void aRejectedBillDoesNotLetTheRestOfTheBatchThrough() {
        // Bill 70 is refused for status O and bill 71 in status A is refused as well, so two
        // errors come back and neither bill nor record 701 changes.
        put(IND, 70, "inductionstatus", "O");
        put(HOM, 701, "enrollstatus", "1");
        put(IND, 71, "appfile", ref("tsrsc_appfilesocial", 69), "islatest", "1", "inductionstatus", "A",
                "onbrdinfo", 701L, "org", ref("bos_org", ORG));
        OperationResult result = run(IND, "cancelemp", option(), 70, 71);
        assertFalse(result.isSuccess());
        assertEquals(2, result.getAllErrorOrValidateInfo().size());
        assertNotNull(find(701));
        assertEquals("A", find(71).getString("inductionstatus"));
    }

    @Test
    void cancelCheckReturnsThePromptWithoutChanges() {
        // The check returns the same deletion prompt, repeated in user_error_msg with its flag,
        // and reports success while changing nothing.
        OperationResult result = run(IND, "cancelempcheck", option(), 70);
        assertTrue(result.isSuccess());
        assertTrue(result.getMessage().contains("入职办理单将被删除"));
        assertEquals(result.getMessage(), result.getCustomData().get("user_error_msg"));
        assertEquals("CancleEmpValidator1", result.getCustomData().get("user_confirm_flag"));
        assertNotNull(find(700));
        assertEquals("N", find(70).getString("inductionstatus"));

        put(IND, 70, "inductionstatus", "A");
        // Running the check on application file 69 reaches its induction bill in status A, which
        // is refused.
        result = run("tsrsc_appfilesocial", "cancelempcheck", option(), 69);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("发起入职成功"));
    }
}
