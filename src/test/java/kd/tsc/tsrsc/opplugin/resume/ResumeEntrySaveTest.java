/*
 * Tests the save of a candidate's education, work, project and credential rows. These tests check
 * the highest-degree flag, the until-now flag and which row's fields are copied onto the
 * candidate. They also check that dates in the wrong order are rejected with nothing stored. Rows
 * set up with put bypass the save; rows sent through save run the operation.
 */
package kd.tsc.tsrsc.opplugin.resume;

import static kd.tsc.tsrsc.opplugin.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/** Education, work, project and credential rows of a candidate. */
class ResumeEntrySaveTest {

    private static final String CAND = "tsrsc_candidate";

    private static final String EDU = "tsrsc_caneduexp";

    private static final String WORK = "tsrsc_canprework";

    @BeforeEach
    void setUp() {
        reset();
        // The index of each education level feeds the ranking in autoSetHighestDegreeRanksTheRows:
        // Master has 2 and Bachelor has 3.
        put("bd_education", 1, "name", "Master", "index", 2);
        put("bd_education", 2, "name", "Bachelor", "index", 3);
        put("bd_school", 3, "name", "S1");
        put("bd_school", 4, "name", "S2");
        put(CAND, 310, "name", "Chen");
        // The file's name must survive every entry save. Tests check it stays "Chen CV".
        put("tsrsc_appfilesocial", 3100, "name", "Chen CV", "candidate", ref(CAND, 310));
    }

    private static OperationResult save(String entity, String op, Object... keyValues) {
        // Builds an unsaved object from the pairs and saves it. With op null no variable is set;
        // otherwise the one named variable is set to "true".
        return run(entity, "save", op == null ? option() : option(op, "true"), obj(entity, keyValues));
    }

    /**
     * Stores an education row directly, without the save operation, as earlier data for a test.
     */
    private static DynamicObject edu(long id, boolean flagged, long school, long education, String graduation) {
        return put(EDU, id, "candidate", ref(CAND, 310), "ishighestdegree", flagged, "graduateschool", ref("bd_school", school),
                "education", ref("bd_education", education), "gradutiondate", date(graduation));
    }

    @Test
    void theRowFlaggedInThisSaveIsTheOnlyHighestDegreeAndGoesToTheCandidate() {
        edu(311, true, 3, 2, "2016-06-30");
        assertTrue(save(EDU, null, "id", 312L, "candidate", ref(CAND, 310), "ishighestdegree", true,
                "graduateschool", ref("bd_school", 4), "major", "CS", "education", ref("bd_education", 1),
                "admissiondate", date("2016-09-01"), "gradutiondate", date("2019-06-30")).isSuccess());
        // Saving 312 with the flag on clears the flag that 311 already held.
        assertFalse(find(311).getBoolean("ishighestdegree"));
        assertTrue(find(312).getBoolean("ishighestdegree"));
        DynamicObject candidate = find(310);
        // The flagged row's school 4, major CS and education 1 (Master) are copied to the
        // candidate.
        assertEquals(4L, candidate.getLong("graduateschool"));
        assertEquals("CS", candidate.getString("major"));
        assertEquals(1L, candidate.getLong("education"));
        assertEquals("Chen CV", find(3100).getString("name"));

        // nothing flagged in the save: the stored flag stays
        assertTrue(save(EDU, null, "id", 313L, "candidate", ref(CAND, 310), "ishighestdegree", false,
                "graduateschool", ref("bd_school", 3)).isSuccess());
        assertTrue(find(312).getBoolean("ishighestdegree"));
        assertEquals(4L, find(310).getLong("graduateschool"));
    }

    @Test
    void autoSetHighestDegreeRanksTheRows() {
        edu(321, true, 3, 2, "2020-06-30");
        edu(322, false, 4, 1, "2018-06-30");
        edu(323, false, 3, 1, "2021-06-30");
        // Row 323 is both a Master row (index 2, against Bachelor's 3) and the latest graduation,
        // 2021, so it takes the flag. Row 324 was flagged in the save but has no education or
        // date, and it loses the flag.
        assertTrue(save(EDU, "autoSetHighestDegree", "id", 324L, "candidate", ref(CAND, 310),
                "ishighestdegree", true, "graduateschool", ref("bd_school", 4), "major", "None").isSuccess());
        assertTrue(find(323).getBoolean("ishighestdegree"));
        assertFalse(find(321).getBoolean("ishighestdegree"));
        assertFalse(find(322).getBoolean("ishighestdegree"));
        assertFalse(find(324).getBoolean("ishighestdegree"));
        assertEquals(3L, find(310).getLong("graduateschool"));
        assertEquals(1L, find(310).getLong("education"));
        // The winner's fields replace the candidate's, so the major CS from the earlier save is
        // cleared because row 323 has none.
        assertNull(find(310).get("major"));
    }

    @Test
    void workEndingIn2099IsUntilNowAndTheBestRowGoesToTheCandidate() {
        put(WORK, 331, "candidate", ref(CAND, 310), "startdate", date("2015-01-01"), "enddate", date("2018-12-31"),
                "unitname", "Alpha", "position", "Dev");
        assertTrue(save(WORK, null, "id", 332L, "candidate", ref(CAND, 310), "startdate", date("2019-01-01"),
                "enddate", date("2099-12-31"), "unitname", "Beta", "position", "Lead").isSuccess());
        // An end date of 2099-12-31 marks the row as until now.
        assertTrue(find(332).getBoolean("isuntilnow"));
        assertEquals("Beta", find(310).getString("unitname"));
        assertEquals("Lead", find(310).getString("position"));

        assertTrue(save(WORK, null, "id", 333L, "candidate", ref(CAND, 310), "startdate", date("2019-01-01"),
                "enddate", date("2099-12-30"), "unitname", "Gamma", "position", "CTO").isSuccess());
        assertFalse(find(333).getBoolean("isuntilnow"));
        assertEquals("Beta", find(310).getString("unitname"));
        assertEquals("Chen CV", find(3100).getString("name"));
    }

    @Test
    void datesInTheWrongOrderAreRejected() {
        // Each rejected save must fail with its own message and leave no record under the id.
        assertRejected(save(EDU, null, "id", 341L, "candidate", ref(CAND, 310),
                "admissiondate", date("2020-09-01"), "gradutiondate", date("2016-06-30")), 341, "毕业日期不能早于入学日期");
        assertRejected(save(WORK, null, "id", 342L, "candidate", ref(CAND, 310),
                "startdate", date("2020-01-01"), "enddate", date("2019-01-01")), 342, "结束日期不能早于开始日期");
        assertRejected(save("tsrsc_canprojectexp", null, "id", 343L, "candidate", ref(CAND, 310),
                "startdate", date("2021-06-30"), "enddate", date("2021-01-01")), 343, "结束日期不能早于开始日期");
        assertRejected(save("tsrsc_cancre", null, "id", 344L, "candidate", ref(CAND, 310),
                "issuedate", date("2030-01-01"), "expirationdate", date("2020-01-01")), 344, "证件有效期不能早于证件签发日期");

        // Project and credential rows save without a candidate reference. A credential with only
        // an issue date (347) also passes.
        assertTrue(save("tsrsc_canprojectexp", null, "id", 345L, "startdate", date("2021-01-01"),
                "enddate", date("2021-06-30")).isSuccess());
        assertTrue(save("tsrsc_cancre", null, "id", 346L, "issuedate", date("2020-01-01"),
                "expirationdate", date("2030-01-01")).isSuccess());
        assertTrue(save("tsrsc_cancre", null, "id", 347L, "issuedate", date("2020-01-01")).isSuccess());
        assertNotNull(find(345));
        assertNotNull(find(346));
        assertNotNull(find(347));
    }

    /**
     * Checks the failure, the message text (shown if missing) and that nothing was stored under
     * the id.
     */
    private static void assertRejected(OperationResult result, long id, String text) {
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains(text), result.getMessage());
        assertNull(find(id));
    }
}
