/*
 * Tests the save and setdefault operations of tsrsc_partnertenant, and the tsrsc_syncresume save
 * that turns a sync request into tsrsc_datasync records. setUp seeds two link configs and three
 * tenants. Tenant 1 is enabled, default, under api key resume and linked to config 91. Tenant 2 is
 * disabled and not default, also under resume, and tenant 4 is enabled and default under the key
 * other. The sync helper stores a request under a new id and saves it by that id.
 */
package kd.tsc.tsrsc.opplugin.misc;

import static kd.tsc.tsrsc.opplugin.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;

/** Partner tenants (save, set default) and the resume sync request. */
class PartnerAndSyncTest {

    private static final String PT = "tsrsc_partnertenant";

    private static final String DS = "tsrsc_datasync";

    @BeforeEach
    void setUp() {
        reset();
        put("tsrbd_linkconfig", 91, "name", "LC1");
        put("tsrbd_linkconfig", 92, "name", "LC2");
        put(PT, 1, "number", "P001", "enable", "1", "mokaapi", "resume", "default", true, "linkconfig", ref("tsrbd_linkconfig", 91));
        put(PT, 2, "number", "P002", "enable", "0", "mokaapi", "resume", "default", false);
        put(PT, 4, "number", "P004", "enable", "1", "mokaapi", "other", "default", true);
    }

    @Test
    void aLinkConfigBelongsToOneTenant() {
        // Config 92 is unused, so a new tenant may take it. Saving tenant 1 again with its own
        // config 91 also passes.
        assertTrue(run(PT, "save", option(), obj(PT, "id", 5L, "linkconfig", ref("tsrbd_linkconfig", 92))).isSuccess());
        assertNotNull(find(5));
        assertTrue(run(PT, "save", option(), 1).isSuccess());

        // Config 91 already belongs to tenant 1, so tenant 3 is refused with the link-config
        // message and not stored.
        OperationResult result = run(PT, "save", option(), obj(PT, "id", 3L, "linkconfig", ref("tsrbd_linkconfig", 91)));
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("集成服务连接配置"), result.getMessage());
        assertNull(find(3));
    }

    @Test
    void setDefaultKeepsOneDefaultPerApiKey() {
        // Making tenant 2 default clears the default of tenant 1, which shares the key resume, but
        // not of tenant 4 under the key other. Tenant 2 being disabled does not stop this.
        assertTrue(run(PT, "setdefault", option(), 2).isSuccess());
        assertFalse(find(1).getBoolean("default"));
        assertTrue(find(2).getBoolean("default"));
        assertTrue(find(4).getBoolean("default"));

        // A tenant that is already the default is refused.
        OperationResult result = run(PT, "setdefault", option(), 2);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("所选数据已为默认模板"), result.getMessage());
    }

    @Test
    void aSyncRequestMakesOneNumberedRecordPerApplicationAndRetiresOlderOnes() {
        // The code rule for tsrsc_datasync has prefix DS and seq 0, so the new records for A1 and
        // A2 become DS000001 and DS000002.
        put("bos_coderule", 93, "entity", DS, "prefix", "DS", "seq", 0L);
        // Records 94 and 96 are A1 of tenant 1, with statuses 10 and 30. Record 95 is A2 of tenant
        // 1 with status 50, and 97 is A1 of tenant 4.
        put(DS, 94, "partnertenant", ref(PT, 1), "applicantionid", "A1", "syncstatus", "10");
        put(DS, 95, "partnertenant", ref(PT, 1), "applicantionid", "A2", "syncstatus", "50");
        put(DS, 96, "partnertenant", ref(PT, 1), "applicantionid", "A1", "syncstatus", "30");
        put(DS, 97, "partnertenant", ref(PT, 4), "applicantionid", "A1", "syncstatus", "10");

        // The list is split on both the ASCII and the full-width semicolon with spaces trimmed,
        // which gives A1 and A2.
        OperationResult first = sync(1, "A1; A2；");
        assertTrue(first.isSuccess(), first.getMessage());
        Map<String, DynamicObject> made = Arrays.stream(select(DS))
                .filter(ds -> ds.getLong("id") > 97).collect(Collectors.toMap(ds -> ds.getString("applicantionid"), ds -> ds));
        assertEquals(2, made.size());
        for (DynamicObject ds : made.values()) {
            assertEquals("10", ds.getString("syncstatus"));
            assertEquals(USER, ds.getLong("creator"));
            assertEquals(1L, ds.getLong("partnertenant"));
        }
        assertEquals("DS000001", made.get("A1").getString("number"));
        assertEquals("DS000002", made.get("A2").getString("number"));
        // Older records of the same tenant and application go to 40, from 10 and from 50. Record
        // 96 at 30 and the other tenant's 97 stay as they were.
        assertEquals("40", find(94).getString("syncstatus"));
        assertEquals("40", find(95).getString("syncstatus"));
        assertEquals("30", find(96).getString("syncstatus"));
        assertEquals("10", find(97).getString("syncstatus"));

        int count = select(DS).length;
        // A list made only of separators and spaces creates no record.
        assertTrue(sync(1, " ; ").isSuccess());
        assertEquals(count, select(DS).length);
    }

    @Test
    void aBatchOfSyncRequestsRetiresTheOlderRecordsOfEveryRequest() {
        // One save covers three requests: A1 for tenant 1, A1 for tenant 4, and a list with no
        // ids.
        put(DS, 94, "partnertenant", ref(PT, 1), "applicantionid", "A1", "syncstatus", "10");
        put(DS, 97, "partnertenant", ref(PT, 4), "applicantionid", "A1", "syncstatus", "50");
        put("tsrsc_syncresume", 98, "partnertenant", ref(PT, 1), "applicantionid", "A1");
        put("tsrsc_syncresume", 99, "partnertenant", ref(PT, 4), "applicantionid", "A1");
        put("tsrsc_syncresume", 100, "partnertenant", ref(PT, 1), "applicantionid", " ; ");

        assertTrue(run("tsrsc_syncresume", "save", option(), 98, 99, 100).isSuccess());

        // Each request retires the older record of its own tenant, and exactly two new records
        // with status 10 are made.
        assertEquals("40", find(94).getString("syncstatus"));
        assertEquals("40", find(97).getString("syncstatus"));
        assertEquals(2, select(DS, new QFilter("syncstatus", "=", "10")).length);
    }

    @Test
    void aSyncRequestNeedsAnEnabledTenant() {
        // Tenant 2 is disabled, so its request reports that no tenant matched. A request with no
        // tenant fails the same way, and no datasync record is made.
        assertTrue(sync(2, "A1").getMessage().contains("候选人没有匹配到生态租户"));
        OperationResult result = run("tsrsc_syncresume", "save", option(), obj("tsrsc_syncresume", "applicantionid", "A1"));
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("候选人没有匹配到生态租户"));
        assertEquals(0, select(DS).length);
    }

    /** The incoming record is stored and loaded, as the platform loads it, so its tenant reference resolves. */
    private static OperationResult sync(long tenant, String ids) {
        // The request is stored under an id from DataStore.newId and then saved by that id, not
        // passed as an in-memory object.
        long id = DataStore.newId();
        put("tsrsc_syncresume", id, "partnertenant", ref(PT, tenant), "applicantionid", ids);
        return run("tsrsc_syncresume", "save", option(), id);
    }
}
