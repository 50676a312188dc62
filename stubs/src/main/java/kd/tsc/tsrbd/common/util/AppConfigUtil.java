/*
 * Stand-in for the recruitment base application's application parameters. The parameters of an
 * org are a store record of entity "tsrsc_appparam" with org (reference) and one field per
 * parameter key (e.g. salary, coopvis, offervis, offervisaudit, synctoinduction), holding a
 * Boolean or a String. A missing record or field gives null.
 */
package kd.tsc.tsrbd.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;

public final class AppConfigUtil {

    private AppConfigUtil() {
    }

    public static Object getTsrscAppParam(String key, Long orgId) {
        DynamicObject[] rows = DataStore.select("tsrsc_appparam", new QFilter[] {new QFilter("org", "=", orgId)}, null);
        return rows.length == 0 ? null : rows[0].get(key);
    }
}
