/*
 * Stand-in for the host platform's permission service: data rules. A rule is a store record of
 * entity "perm_datarule" with user (id), entity, permitem, and the condition property, cp ("=",
 * "!=", "in", "not in") and value (for "in"/"not in" a comma-separated list). The rules of a
 * user, entity and permission item are ANDed into one filter; null when there is none.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;

public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    public static QFilter getDataRule(long userId, String app, String entity, String permItem) {
        DynamicObject[] rules = DataStore.select("perm_datarule", new QFilter[] {new QFilter("user", "=", userId),
            new QFilter("entity", "=", entity), new QFilter("permitem", "=", permItem)}, null);
        QFilter result = null;
        for (DynamicObject rule : rules) {
            String cp = rule.getString("cp");
            Object value = rule.get("value");
            if (cp.trim().toLowerCase().endsWith("in")) {
                List<String> items = new ArrayList<>();
                for (String item : String.valueOf(value).split(",")) {
                    items.add(item.trim());
                }
                value = items;
            }
            QFilter filter = new QFilter(rule.getString("property"), cp, value);
            result = result == null ? filter : result.and(filter);
        }
        return result;
    }
}
