/*
 * Covers the application-file save through one helper that runs save with given option pairs,
 * fails on any error and returns the first saved id. A new file is given a candidate with contact
 * info and an interview evaluation, and a renamed file passes its name to its candidate. Three
 * options change the path: isfrombatch skips candidate creation, isaddfromcandidate skips both
 * creation and the name copy, and webapitag_of_datasource fills the empty org, adminorg, recrtype
 * and manager fields from the applied position.
 */
package kd.tsc.tsrsc.opplugin.appfile;

import static kd.tsc.tsrsc.opplugin.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;

class AppFileSaveOpTest {

    private static final String AF = "tsrsc_appfilesocial";

    private static final String CAND = "tsrsc_candidate";

    @BeforeEach
    void setUp() {
        reset();
    }

    private static long save(DynamicObject file, String... options) {
        OperationResult result = run(AF, "save", option(options), file);
        assertTrue(result.isSuccess(), result.getMessage());
        // A new object has no id before the save, so the saved primary key is the only way to find
        // it again.
        return (Long) result.getSuccessPkIds().get(0);
    }

    @Test
    void aNewFileGetsACandidateWithContactAndInterviewEvaluation() {
        long id = save(obj(AF, "name", "Wang Wu", "applstatus", "1"));

        long candidateId = find(id).getLong("candidate");
        // A candidate value of 0 is read as the file having no candidate.
        assertNotEquals(0L, candidateId);
        assertEquals("Wang Wu", find(candidateId).getString("name"));
        assertEquals(id, find(candidateId).getLong("appfileid"));
        assertEquals(1, select("tsrsc_cancontactinfo", new QFilter("candidate", "=", candidateId)).length);
        assertEquals(1, select("tsrsc_interviewevl", new QFilter("appfile", "=", id)).length);
        assertEquals("1", find(id).getString("applstatus"));
    }

    @Test
    void theFileNameIsCopiedToItsCandidate() {
        put(CAND, 500, "name", "Li");
        put(AF, 50, "name", "Li", "candidate", ref(CAND, 500));
        DynamicObject file = find(50);
        file.set("name", "Li Si");
        save(file);
        assertEquals("Li Si", find(500).getString("name"));
        // Only one candidate exists after the rename, so the save updated candidate 500 rather
        // than creating a second one.
        assertEquals(1, select(CAND).length);
    }

    @Test
    void batchAndCandidateStartedSavesSkipTheirSteps() {
        long batch = save(obj(AF, "name", "Batch"), "isfrombatch", "true");
        assertEquals(0L, find(batch).getLong("candidate"));

        put(CAND, 510, "name", "Old");
        put(AF, 51, "name", "Old", "candidate", ref(CAND, 510));
        DynamicObject file = find(51);
        file.set("name", "New");
        // With isaddfromcandidate the file keeps its new name but candidate 510 keeps "Old". A new
        // file saved this way gets no candidate, and the total stays at one.
        long fromCandidate = save(file, "isaddfromcandidate", "true");
        assertEquals("Old", find(510).getString("name"));
        long noCandidate = save(obj(AF, "name", "Nobody"), "isaddfromcandidate", "true");
        assertEquals(0L, find(noCandidate).getLong("candidate"));
        assertEquals("New", find(fromCandidate).getString("name"));
        assertEquals(1, select(CAND).length);
    }

    @Test
    void openApiFilesTakeEmptyFieldsFromTheJobPosition() {
        put("bos_org", 71, "name", "O1");
        put("bos_org", 72, "name", "A1");
        put("bos_org", 75, "name", "O2");
        put("tsrsc_recrtype", 73, "name", "R1");
        put("bos_user", 74, "name", "U1");
        put("tsrsc_jobposition", 7, "org", ref("bos_org", 71), "adminorg", ref("bos_org", 72),
                "recrtype", ref("tsrsc_recrtype", 73), "manager", ref("bos_user", 74));

        // The web-API tag copies all four fields from position 7 because the file gives none of
        // them.
        long id = save(obj(AF, "name", "Api", "applposition", ref("tsrsc_jobposition", 7)),
                "webapitag_of_datasource", "true");
        DynamicObject file = find(id);
        assertEquals(71L, file.getLong("org"));
        assertEquals(72L, file.getLong("adminorg"));
        assertEquals(73L, file.getLong("recrtype"));
        assertEquals(74L, file.getLong("manager"));

        // An org already on the file is kept, so 75 stays; without the tag nothing is copied, and
        // position 8 does not exist, so the save still succeeds with no manager set.
        long kept = save(obj(AF, "name", "Kept", "org", ref("bos_org", 75), "applposition", ref("tsrsc_jobposition", 7)),
                "webapitag_of_datasource", "true");
        assertEquals(75L, find(kept).getLong("org"));
        long plain = save(obj(AF, "name", "Plain", "applposition", ref("tsrsc_jobposition", 7)));
        assertNull(find(plain).get("org"));
        long missing = save(obj(AF, "name", "Gone", "applposition", ref("tsrsc_jobposition", 8)),
                "webapitag_of_datasource", "true");
        assertNull(find(missing).get("manager"));
    }
}
