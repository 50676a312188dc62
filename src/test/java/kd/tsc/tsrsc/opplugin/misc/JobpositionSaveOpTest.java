/*
 * Checks the save operation of tsrsc_jobposition under the istrimhtmltag and
 * webapitag_of_datasource options. The save helper runs one save over any number of positions and
 * fails the test unless it succeeds. It returns the saved ids, which the tests read by index in
 * the order the positions were passed. setUp adds user 81 so that modifier refs to it resolve.
 */
package kd.tsc.tsrsc.opplugin.misc;

import static kd.tsc.tsrsc.opplugin.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

class JobpositionSaveOpTest {

    private static final String JP = "tsrsc_jobposition";

    @BeforeEach
    void setUp() {
        reset();
        put("bos_user", 81, "name", "U2");
    }

    private static long[] save(String[] options, DynamicObject... positions) {
        // option takes key-value pairs. The success ids come back as Long objects and are unboxed
        // into a long array.
        OperationResult result = run(JP, "save", option(options), positions);
        assertTrue(result.isSuccess(), result.getMessage());
        return result.getSuccessPkIds().stream().mapToLong(id -> (Long) id).toArray();
    }

    @Test
    void trimmingFillsCreatorAndModifierAndStripsHtml() {
        // A 2500-character body inside a div is cut to 2000 characters once its tags are stripped.
        char[] longText = new char[2500];
        Arrays.fill(longText, 'x');
        // With istrimhtmltag set to 1, new positions lose their tags and get the current USER as
        // both creator and modifier.
        long[] ids = save(new String[] {"istrimhtmltag", "1"},
                obj(JP, "name", "Lead", "posrespon", "<p>Lead <b>team</b></p>"),
                obj(JP, "name", "Long", "posrespon", "<div>" + new String(longText) + "</div>"));
        DynamicObject first = find(ids[0]);
        assertEquals("Lead team", first.getString("posrespon"));
        assertEquals(USER, first.getLong("creator"));
        assertEquals(USER, first.getLong("modifier"));
        assertEquals(2000, find(ids[1]).getString("posrespon").length());

        // A position that is already stored still has its tags stripped, but it gets no creator.
        put(JP, 82, "name", "Stored", "posrespon", "<p>a</p>");
        save(new String[] {"istrimhtmltag", "1"}, find(82));
        assertNull(find(82).get("creator"));
        assertEquals("a", find(82).getString("posrespon"));

        // The option value true does not act like 1: the tags stay and no modifier is set.
        save(new String[] {"istrimhtmltag", "true"}, obj(JP, "id", 83L, "posrespon", "<p>b</p>"));
        assertEquals("<p>b</p>", find(83).getString("posrespon"));
        assertNull(find(83).get("modifier"));
    }

    @Test
    void eachGivenModifierReachesItsOwnPositionThroughTheUpdate() {
        put("bos_user", 82, "name", "U3");
        // In one batch a given modifier is kept, and a missing one becomes USER, so each position
        // keeps its own value.
        save(new String[] {"istrimhtmltag", "1"}, obj(JP, "id", 84L, "name", "First", "modifier", ref("bos_user", 81)),
                obj(JP, "id", 85L, "name", "Second"), obj(JP, "id", 86L, "name", "Third", "modifier", ref("bos_user", 82)));
        assertEquals(81L, find(84).getLong("modifier"));
        assertEquals(USER, find(85).getLong("modifier"));
        assertEquals(82L, find(86).getLong("modifier"));
    }

    @Test
    void openApiPositionsWithoutOrgTakeTheHrBusinessUnitOrTheRoot() {
        put("bos_org", 86, "name", "Root", "isroot", true);
        put("bos_org", 87, "name", "B1");
        put("bos_org", 88, "name", "A1", "hrbu", ref("bos_org", 87));
        put("bos_org", 89, "name", "A2");
        // With webapitag_of_datasource true, a position without org takes the hrbu of its admin
        // org, 87. When the admin org has no hrbu it takes the root, 86, and a given org, 89, is
        // kept.
        long[] ids = save(new String[] {"webapitag_of_datasource", "true"},
                obj(JP, "adminorg", ref("bos_org", 88)), obj(JP, "adminorg", ref("bos_org", 89)),
                obj(JP, "adminorg", ref("bos_org", 88), "org", ref("bos_org", 89)));
        assertEquals(87L, find(ids[0]).getLong("org"));
        assertEquals(86L, find(ids[1]).getLong("org"));
        assertEquals(89L, find(ids[2]).getLong("org"));

        // Without the option, org stays null.
        long[] plain = save(new String[0], obj(JP, "adminorg", ref("bos_org", 88)));
        assertNull(find(plain[0]).get("org"));
    }
}
