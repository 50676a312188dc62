/*
 * Runs each offer operation on tsrsc_offer, plus newoffer and deleteoffer on the application file,
 * and checks the stored results. The offer helper stores an offer of a file with billno OF-id, the
 * given status, islatest flag and createtime, always in ORG with job 9201. offervis sets the org
 * parameter whose offervis text submit and submit effect copy into approvecontent. success fails
 * the test with the operation's message when the operation did not succeed, and setUp resets the
 * data so each test starts empty.
 */
package kd.tsc.tsrsc.opplugin.offer;

import static kd.tsc.tsrsc.opplugin.TestData.ORG;
import static kd.tsc.tsrsc.opplugin.TestData.date;
import static kd.tsc.tsrsc.opplugin.TestData.find;
import static kd.tsc.tsrsc.opplugin.TestData.obj;
import static kd.tsc.tsrsc.opplugin.TestData.option;
import static kd.tsc.tsrsc.opplugin.TestData.put;
import static kd.tsc.tsrsc.opplugin.TestData.ref;
import static kd.tsc.tsrsc.opplugin.TestData.run;
import static kd.tsc.tsrsc.opplugin.TestData.select;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.tsc.tsrsc.opplugin.TestData;

/**
 * One test per offer job (save, submit, submit effect, new, delete from the list and the form,
 * discard), run through the registry as the platform runs them.
 */
class OfferJobsTest {

    static final String AF = "tsrsc_appfilesocial";

    static final String OFF = "tsrsc_offer";

    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    /** A stored offer of the file, in the org, with a job. */
    static DynamicObject offer(long id, long appfile, String billstatus, String islatest, String createtime) {
        // The tests give the offers of one file different createtime values so that a delete has a
        // newest remaining offer to make latest.
        return put(OFF, id, "billno", "OF-" + id, "billstatus", billstatus, "islatest", islatest,
                "createtime", date(createtime), "appfile", ref(AF, appfile), "org", ref("bos_org", ORG),
                "job", ref("hbjm_jobhr", 9201L));
    }

    static void offervis(Object salary) {
        put("tsrsc_appparam", 60, "org", ref("bos_org", ORG), "offervis", "Offer text", "salary", salary);
    }

    static void success(OperationResult result) {
        assertTrue(result.isSuccess(), result.getMessage());
    }

    @Test
    void saveMakesTheOfferTheOnlyLatestOfItsFile() {
        put(AF, 180, "applstatus", "1");
        offer(1800, 180, "C", "1", "2024-01-01");
        // The new offer refers to file 180 through appfile_id as a plain id. It has no id of its
        // own until save assigns one, which the test reads back from the object afterwards.
        DynamicObject offer = obj(OFF, "billno", "OF-1", "billstatus", "A", "appfile_id", 180L,
                "org", ref("bos_org", ORG), "job", ref("hbjm_jobhr", 9201L));

        success(run(OFF, "save", option(), offer));

        // islatest is read as a boolean here, though it was seeded as the string 1.
        assertTrue(find(offer.getLong("id")).getBoolean("islatest"));
        assertFalse(find(1800).getBoolean("islatest"));
        // Saving moves the file's applstatus from 1 to 2.
        assertEquals("2", find(180).getString("applstatus"));
    }

    @Test
    void submitTakesOffervisAndStartsTheProcess() {
        // An enabled submit process definition for tsrsc_offer lets submit start a process for the
        // offer.
        put("wf_procdef", 50, "entity", OFF, "operation", "submit", "enable", true);
        offervis("1");
        put(AF, 181, "applstatus", "2");
        // This offer has a position instead of a job, and islatest 0 before the submit.
        put(OFF, 1801, "billno", "OF-1", "billstatus", "A", "islatest", "0", "appfile", ref(AF, 181),
                "org", ref("bos_org", ORG), "position", ref("hbpm_positionhr", 9301L));

        success(run(OFF, "submit", option(), 1801));

        DynamicObject offer = find(1801);
        assertEquals("B", offer.getString("billstatus"));
        assertEquals("Offer text", offer.getString("approvecontent"));
        assertTrue(offer.getBoolean("islatest"));
        // The process instance is found by its businesskey, the offer id as a string, and it
        // starts as running.
        DynamicObject[] processes = select("wf_procinst", new QFilter("businesskey", "=", "1801"));
        assertEquals(1, processes.length);
        assertEquals("running", processes[0].getString("state"));
    }

    @Test
    void submitEffectPutsTheOfferIntoEffect() {
        offervis("1");
        put(AF, 160, "applstatus", "2");
        offer(1601, 160, "A", "0", "2024-01-01");

        // Submit effect runs here without any process definition. It sets status H, copies the
        // text and writes no TCC try row.
        success(run(OFF, "submiteffect", option(), 1601));

        DynamicObject offer = find(1601);
        assertEquals("H", offer.getString("billstatus"));
        assertEquals("Offer text", offer.getString("approvecontent"));
        assertTrue(offer.getBoolean("islatest"));
        assertEquals(0, select("kdtx_tcctry").length);
    }

    @Test
    void newOfferPassesForAFileWithNothingInFlow() {
        put(AF, 170, "applstatus", "2");
        // The only offer of the file is in status C, so nothing blocks a new offer.
        offer(1700, 170, "C", "1", "2024-01-01");

        success(run(AF, "newoffer", option(), 170));
    }

    @Test
    void deleteOfferDeletesTheDraftAndRestoresTheLatestFlag() {
        put(AF, 140, "applstatus", "2");
        offer(1400, 140, "C", "0", "2024-01-01");
        offer(1401, 140, "A", "1", "2024-02-01");

        // deleteoffer runs on file 140, removes its draft offer 1401 in status A, and gives the
        // latest flag back to 1400.
        success(run(AF, "deleteoffer", option(), 140));

        assertNull(find(1401));
        assertTrue(find(1400).getBoolean("islatest"));
        assertEquals("2", find(140).getString("applstatus"));
    }

    @Test
    void deleteFromTheFormRestoresTheLatestFlag() {
        put(AF, 150, "applstatus", "2");
        offer(1500, 150, "C", "0", "2024-01-01");
        offer(1501, 150, "A", "1", "2024-02-01");

        // Deleting offer 1501 directly has the same effect as deleteoffer on the file.
        success(run(OFF, "delete", option(), 1501));

        assertNull(find(1501));
        assertTrue(find(1500).getBoolean("islatest"));
        assertEquals("2", find(150).getString("applstatus"));
    }

    @Test
    void discardAbandonsTheRunningProcess() {
        put(AF, 160, "applstatus", "2");
        offer(1600, 160, "B", "1", "2024-01-01");
        offer(1602, 160, "A", "0", "2024-01-02");
        // Only offer 1600, in status B, has a running process; 1602, in status A, has none. Both
        // offers end in F.
        put("wf_procinst", 61, "entity", OFF, "businesskey", "1600", "state", "running");

        success(run(OFF, "discard", option(), 1600, 1602));

        assertEquals("abandoned", find(61).getString("state"));
        assertEquals("F", find(1600).getString("billstatus"));
        assertEquals("F", find(1602).getString("billstatus"));
    }
}
