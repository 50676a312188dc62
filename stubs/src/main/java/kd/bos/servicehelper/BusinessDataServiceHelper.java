/*
 * Stand-in for the host platform's business data loader, over the in-memory store (DataStore).
 * A select list keeps "id" and the listed properties (a dotted path keeps its first property);
 * an empty or null list loads everything. References come back as objects.
 */
package kd.bos.servicehelper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /** The records of the entity that match all filters, with the selected properties. */
    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        DynamicObject[] rows = DataStore.select(entity, filters, null);
        if (select == null || select.trim().isEmpty()) {
            return rows;
        }
        Set<String> keys = new HashSet<>();
        keys.add("id");
        for (String field : select.split(",")) {
            keys.add(field.trim().split("\\.")[0]);
        }
        for (int i = 0; i < rows.length; i++) {
            DynamicObject part = new DynamicObject(entity);
            for (Map.Entry<String, Object> value : rows[i].getValues().entrySet()) {
                if (keys.contains(value.getKey())) {
                    part.getValues().put(value.getKey(), value.getValue());
                }
            }
            rows[i] = part;
        }
        return rows;
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(pk, entity, null);
    }

    /** The record of the entity with this primary key, or null. */
    public static DynamicObject loadSingle(Object pk, String entity, String select) {
        DynamicObject[] rows = load(entity, select, new QFilter[] {new QFilter("id", "=", pk)});
        return rows.length == 0 ? null : rows[0];
    }

    /** A new, unsaved object that already has a fresh id. */
    public static DynamicObject newDynamicObject(String entity, boolean presetId, Map<String, Object> values) {
        DynamicObject obj = new DynamicObject(entity);
        obj.set("id", DataStore.newId());
        return obj;
    }
}
