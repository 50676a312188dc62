/*
 * Stand-in for the recruitment base application's client of the organization service. Orgs are
 * store records of entity "bos_org" with hrbu (a reference to the org's HR business unit) and
 * isroot (true for the root org).
 */
package kd.tsc.tsrbd.business.infrastructure.client.org.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;

public interface IBizOrgUnitService {

    static IBizOrgUnitService getInstance() {
        return new IBizOrgUnitService() {
        };
    }

    /** For each given org that has an HR business unit: {"adminOrgId": org, "hrBuId": unit}. */
    default List<Map<String, Long>> getHrBuByBusinessType(List<Long> adminOrgIds) {
        List<Map<String, Long>> result = new ArrayList<>();
        for (DynamicObject org : DataStore.select("bos_org", new QFilter[] {new QFilter("id", "in", adminOrgIds)}, null)) {
            if (org.getLong("hrbu_id") != 0L) {
                Map<String, Long> pair = new HashMap<>();
                pair.put("adminOrgId", org.getLong("id"));
                pair.put("hrBuId", org.getLong("hrbu_id"));
                result.add(pair);
            }
        }
        return result;
    }

    /** The root org's id, or null when no org is flagged as root. */
    default Long getRootOrgId() {
        DynamicObject[] roots = DataStore.select("bos_org", new QFilter[] {new QFilter("isroot", "=", Boolean.TRUE)}, null);
        return roots.length == 0 ? null : roots[0].getLong("id");
    }
}
