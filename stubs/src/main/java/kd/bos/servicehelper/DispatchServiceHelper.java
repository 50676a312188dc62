/*
 * Stand-in for the host platform's dispatcher of other applications' services. It answers the two
 * services the callers use from store records:
 * - IHPFSNewChgService.queryOnbrdChangeOperateByLabTypeAndLabStatus(laborTypeId, laborStatusId):
 *   {"data": the "hpfs_chgoperate" records whose laborreltype and laborrelstatus references match,
 *   in store order}; a record carries chgcategory, a reference to a record with a number.
 * - IHPFSAppConfigService.querySalaryMaintainParams(orgId): the salary_comp_onbrd and
 *   salary_nocomp_onbrd flags of the "hpfs_salaryparam" record whose org reference matches, or an
 *   empty map when there is none.
 * Any other service fails.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... params) {
        if ("IHPFSNewChgService".equals(service) && "queryOnbrdChangeOperateByLabTypeAndLabStatus".equals(method)) {
            DynamicObject[] rows = DataStore.select("hpfs_chgoperate", new QFilter[] {
                new QFilter("laborreltype", "=", params[0]), new QFilter("laborrelstatus", "=", params[1])}, null);
            Map<String, Object> result = new HashMap<>();
            result.put("data", new ArrayList<>(Arrays.asList(rows)));
            return result;
        }
        if ("IHPFSAppConfigService".equals(service) && "querySalaryMaintainParams".equals(method)) {
            DynamicObject[] rows = DataStore.select("hpfs_salaryparam", new QFilter[] {new QFilter("org", "=", params[0])}, null);
            Map<String, Boolean> result = new HashMap<>();
            if (rows.length > 0) {
                result.put("salary_comp_onbrd", rows[0].getBoolean("salary_comp_onbrd"));
                result.put("salary_nocomp_onbrd", rows[0].getBoolean("salary_nocomp_onbrd"));
            }
            return result;
        }
        throw new KDBizException("No such service: " + cloud + "/" + app + "/" + service + "." + method);
    }
}
