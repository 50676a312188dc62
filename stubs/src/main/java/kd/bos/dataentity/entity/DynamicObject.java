/*
 * Stand-in for the host platform's dynamic entity object: an entity name and a property map.
 * Dotted paths go through references, "x_id" gives a reference's id, and a reference that is
 * stored as an id is looked up in the in-memory store when it is read, so reads see current data.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.db.DataStore;
import kd.bos.entity.MainEntityType;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String entity;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entity) {
        this.entity = entity;
    }

    public MainEntityType getDataEntityType() {
        return new MainEntityType(entity, values.keySet());
    }

    /** The raw property map; the store and the runner read and copy it. */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String key) {
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = get(key.substring(0, dot));
            String rest = key.substring(dot + 1);
            if (head instanceof DynamicObject && ((DynamicObject) head).values.keySet().equals(Collections.singleton("id"))) {
                // A reference built from its id alone reads through to the stored record.
                head = idOf(head);
            }
            if (head instanceof Long && !(head.equals(0L))) {
                DynamicObject found = DataStore.find((Long) head);
                return found != null ? found.get(rest) : ("id".equals(rest) ? head : null);
            }
            return head instanceof DynamicObject ? ((DynamicObject) head).get(rest) : null;
        }
        if (values.containsKey(key)) {
            Object value = values.get(key);
            return value instanceof Ref ? ((Ref) value).resolve() : value;
        }
        if (key.endsWith("_id")) {
            return idOf(values.get(key.substring(0, key.length() - 3)));
        }
        return null;
    }

    public void set(String key, Object value) {
        if (value instanceof Character) {
            value = value.toString();
        }
        if (key.endsWith("_id") && !values.containsKey(key)) {
            Long id = idOf(value);
            values.put(key.substring(0, key.length() - 3), id == null || id == 0L ? null : new Ref(null, id));
            return;
        }
        values.put(key, value);
    }

    public String getString(String key) {
        Object value = get(key);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).get("id");
        }
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String key) {
        Long id = idOf(get(key));
        return id == null ? 0L : id;
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String key) {
        Object value = get(key);
        return value instanceof Date ? (Date) value : null;
    }

    public DynamicObject getDynamicObject(String key) {
        Object value = get(key);
        if (value instanceof Long && (Long) value != 0L) {
            return new Ref(null, (Long) value).resolve();
        }
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object value = values.get(key);
        if (!(value instanceof DynamicObjectCollection)) {
            value = new DynamicObjectCollection();
            values.put(key, value);
        }
        return (DynamicObjectCollection) value;
    }

    /**
     * A deep copy. With toStore, references to objects with an id become stored ids, as the
     * platform keeps only foreign keys.
     */
    public DynamicObject copy(boolean toStore) {
        DynamicObject copy = new DynamicObject(entity);
        values.forEach((key, value) -> copy.values.put(key, copyValue(value, toStore)));
        return copy;
    }

    private static Object copyValue(Object value, boolean toStore) {
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            Object id = obj.values.get("id");
            if (toStore && id instanceof Long && (Long) id != 0L) {
                return new Ref(obj.entity, (Long) id);
            }
            return obj.copy(toStore);
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            ((DynamicObjectCollection) value).forEach(row -> rows.add(row.copy(toStore)));
            return rows;
        }
        return value instanceof Date ? new Date(((Date) value).getTime()) : value;
    }

    /** The id a value stands for: a number, a reference or a numeric string. */
    public static Long idOf(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Ref) {
            return ((Ref) value).id;
        }
        if (value instanceof DynamicObject) {
            return idOf(((DynamicObject) value).values.get("id"));
        }
        if (value instanceof String && ((String) value).matches("-?\\d{1,18}")) {
            return Long.parseLong((String) value);
        }
        return null;
    }

    @Override
    public String toString() {
        return entity + values;
    }

    /** A stored reference: the referenced record's entity, when known, and its id. */
    public static final class Ref implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String entity;

        private final long id;

        Ref(String entity, long id) {
            this.entity = entity;
            this.id = id;
        }

        public long getId() {
            return id;
        }

        /** The stored record, or an object holding only the id when nothing is stored under it. */
        DynamicObject resolve() {
            DynamicObject found = DataStore.find(id);
            if (found == null) {
                found = new DynamicObject(entity);
                found.values.put("id", id);
            }
            return found;
        }
    }
}
