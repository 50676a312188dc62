/*
 * Each test empties the store through reset(), puts records under fixed ids, runs one operation
 * through run and reads the stored records back with find, so every assertion checks what an
 * operation wrote. The applstatus codes "1", "2" and "3" are compared only as strings, and the
 * tests trace how each operation moves a file between them. The modify helper builds the manager
 * form that the confirm operation reads.
 */
package kd.tsc.tsrsc.opplugin.appfile;

import static kd.tsc.tsrsc.opplugin.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/** The file-list operations: status upkeep, end/resume, draft induction delete, modify manager. */
class AppFileListOpsTest {

    private static final String AF = "tsrsc_appfilesocial";

    private static final String IND = "tsrsc_induction";

    @BeforeEach
    void setUp() {
        reset();
    }

    @Test
    void savingANoticeMarksTheFileAndDeletingTheLastDraftInductionClearsIt() {
        put(AF, 60, "name", "Zhao", "applstatus", "1");
        // File 60 starts at "1"; saving a new latest draft notice for it must raise it to "2" and
        // stamp USER and a time as the modifier.
        OperationResult result = run("tsrsc_offernotice", "save", option(),
                obj("tsrsc_offernotice", "id", 600L, "appfile", ref(AF, 60), "islatest", "1", "billstatus", "A"));
        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals("2", find(60).getString("applstatus"));
        assertEquals(USER, find(60).getLong("modifier"));
        assertNotNull(find(60).getDate("modifytime"));

        // File 62 is ended ("3") and has only a non-latest offer in status C, yet a batch save
        // with isfrombatch brings it back to "2".
        put(AF, 62, "name", "Ended", "applstatus", "3");
        put("tsrsc_offer", 620, "appfile", ref(AF, 62), "islatest", "0", "billstatus", "C");
        assertTrue(run(AF, "save", option("isfrombatch", "true"), 62).isSuccess());
        assertEquals("2", find(62).getString("applstatus"));

        // File 61 has one latest draft induction; once deleteinduction removes it, no induction is
        // left and the file drops from "2" to "1".
        put(AF, 61, "applstatus", "2");
        put(IND, 610, "appfile", ref(AF, 61), "islatest", "1", "billstatus", "A");
        assertTrue(run(AF, "deleteinduction", option(), 61).isSuccess());
        assertNull(find(610));
        assertEquals("1", find(61).getString("applstatus"));
    }

    @Test
    void listOperationsWriteByTheirKind() {
        put(AF, 20, "applstatus", "2");
        put(AF, 40, "applstatus", "3");
        put(AF, 41, "applstatus", "3");
        put("tsrsc_offernotice", 400, "appfile", ref(AF, 40), "islatest", "1", "billstatus", "I");
        put("tsrsc_offer", 410, "appfile", ref(AF, 41), "islatest", "0", "billstatus", "C");

        assertTrue(run(AF, "endapply", option(), 20).isSuccess());
        assertEquals("3", find(20).getString("applstatus"));

        assertTrue(run(AF, "resume", option(), 40, 41).isSuccess());
        assertEquals("2", find(40).getString("applstatus"));
        assertEquals("1", find(41).getString("applstatus"));
    }

    @Test
    void deleteInductionRemovesOnlyTheLatestDraft() {
        put(AF, 10, "applstatus", "2");
        // Bill 99 is older, non-latest and in status C, and bill 100 is newer and the latest
        // draft. Deleting 100 leaves 99 as the newest remaining bill, so it becomes latest, and
        // the file stays at "2" because an induction still exists.
        put(IND, 99, "appfile", ref(AF, 10), "islatest", "0", "billstatus", "C", "createtime", date("2024-01-01"));
        put(IND, 100, "appfile", ref(AF, 10), "islatest", "1", "billstatus", "A", "createtime", date("2024-02-01"));

        assertTrue(run(AF, "deleteinduction", option(), 10).isSuccess());
        assertNull(find(100));
        assertTrue(find(99).getBoolean("islatest"));
        assertEquals("2", find(10).getString("applstatus"));
    }

    @Test
    void deleteInductionRejectsFilesWithoutALatestDraft() {
        // File 11's latest induction is in status B, not a draft, and file 12 has none. Each file
        // yields its own error, giving two messages in all (one asks for a draft bill, one says
        // the bill is missing), and bill 110 survives.
        put(AF, 11, "applstatus", "2");
        put(IND, 110, "appfile", ref(AF, 11), "islatest", "1", "billstatus", "B");
        put(AF, 12, "applstatus", "1");

        OperationResult result = run(AF, "deleteinduction", option(), 11, 12);
        assertFalse(result.isSuccess());
        assertEquals(2, result.getAllErrorOrValidateInfo().size());
        assertTrue(result.getMessage().contains("请选择状态为“暂存”的入职协同单进行删除"), result.getMessage());
        assertTrue(result.getMessage().contains("入职协同单数据不存在"), result.getMessage());
        assertNotNull(find(110));
    }

    @Test
    void modifyManagerSetsTheManagerOnChosenFilesOrPositions() {
        put("bos_user", 31, "name", "U1");
        put("bos_user", 32, "name", "U2");
        put("tsrsc_candidate", 300, "name", "A");
        put("tsrsc_candidate", 301, "name", "B");
        put(AF, 30, "name", "A", "candidate", ref("tsrsc_candidate", 300), "manager", ref("bos_user", 31));
        put(AF, 33, "name", "B", "candidate", ref("tsrsc_candidate", 301), "manager", ref("bos_user", 31));
        put("tsrsc_jobposition", 5, "name", "Dev", "manager", ref("bos_user", 31));

        // Mode "1" changes the files listed in the appfile entries and leaves position 5 at user
        // 31; mode "2" changes the listed positions.
        assertTrue(modify("1", "appfile", ref(AF, 30), ref(AF, 33)).isSuccess());
        assertEquals(32L, find(30).getLong("manager"));
        assertEquals(32L, find(33).getLong("manager"));
        assertEquals(31L, find(5).getLong("manager"));

        assertTrue(modify("2", "applposition", ref("tsrsc_jobposition", 5)).isSuccess());
        assertEquals(32L, find(5).getLong("manager"));

        // With file 30 reset to user 31, mode "3" and mode "1" with no rows both succeed without
        // changing it, while a null mode fails.
        put(AF, 30, "manager", ref("bos_user", 31));
        assertTrue(modify("3", "appfile", ref(AF, 30)).isSuccess());
        assertTrue(modify("1", "appfile").isSuccess());
        assertEquals(31L, find(30).getLong("manager"));
        assertFalse(modify(null, "appfile", ref(AF, 30)).isSuccess());
    }

    /**
     * The form always sets user 32 as the new manager and adds one row per target to the entry
     * named by field, each row pointing at its target through fbasedataid in the entity
     * tsrsc_modifymanager_ plus that field.
     */
    private static OperationResult modify(String modifyObj, String field, DynamicObject... targets) {
        DynamicObject form = obj("tsrsc_modifymanager", "modifyobj", modifyObj,
                "manager", ref("bos_user", 32));
        for (DynamicObject target : targets) {
            form.getDynamicObjectCollection(field).add(obj("tsrsc_modifymanager_" + field, "fbasedataid", target));
        }
        return run("tsrsc_modifymanager", "confirm", option(), form);
    }
}
