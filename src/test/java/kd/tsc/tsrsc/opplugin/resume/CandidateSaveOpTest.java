/*
 * Tests that saving a candidate copies its name to each file that refers to the candidate, and
 * that the option isaddfromappfile stops the copy. Each test renames stored candidate 300 through
 * the save operation and then reads the files.
 */
package kd.tsc.tsrsc.opplugin.resume;

import static kd.tsc.tsrsc.opplugin.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

/** CandidateSaveOp copies the name to the file, unless the save was started from the file side (isaddfromappfile). */
class CandidateSaveOpTest {

    @BeforeEach
    void setUp() {
        reset();
        put("tsrsc_candidate", 300, "name", "A");
        put("tsrsc_appfilesocial", 3000, "name", "A", "candidate", ref("tsrsc_candidate", 300));
    }

    /**
     * Loads a copy of candidate 300, renames it and saves it with the given variables. It checks
     * that the save succeeded and the new name was stored before the caller looks at the files.
     */
    private static void rename(String name, String... options) {
        DynamicObject candidate = find(300);
        candidate.set("name", name);
        assertTrue(run("tsrsc_candidate", "save", option(options), candidate).isSuccess());
        assertEquals(name, find(300).getString("name"));
    }

    @Test
    void theNameIsCopiedToEveryFile() {
        put("tsrsc_appfilesocial", 3001, "name", "A", "candidate", ref("tsrsc_candidate", 300));
        rename("B");
        assertEquals("B", find(3000).getString("name"));
        assertEquals("B", find(3001).getString("name"));
    }

    @Test
    void aSaveStartedFromTheFileSideLeavesTheFileAlone() {
        rename("B", "isaddfromappfile", "true");
        assertEquals("A", find(3000).getString("name"));
        // Only isaddfromappfile stops the copy; isaddfromcandidate does not, so the file follows
        // to C.
        rename("C", "isaddfromcandidate", "true");
        assertEquals("C", find(3000).getString("name"));
    }
}
