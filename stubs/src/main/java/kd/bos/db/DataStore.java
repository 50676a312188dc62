/*
 * Stand-in for the host platform's database: one in-memory store per run (entity -> records)
 * with one global id space. Loads return copies and saves replace. Writes inside a transaction
 * (TXHandle) keep an undo entry, so a rolled-back transaction restores what it overwrote.
 */
package kd.bos.db;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();

    private static final Map<Long, String> ENTITY_OF = new HashMap<>();

    private static final AtomicLong NEXT_ID = new AtomicLong(1_000_000L);

    private static final Deque<TXHandle> TRANSACTIONS = new ArrayDeque<>();

    private DataStore() {
    }

    /** Empties the store, for a new run. */
    public static synchronized void reset() {
        TABLES.clear();
        ENTITY_OF.clear();
        TRANSACTIONS.clear();
        NEXT_ID.set(1_000_000L);
    }

    public static long newId() {
        return NEXT_ID.getAndIncrement();
    }

    /** A copy of the record stored under this id, whatever its entity, or null. */
    public static synchronized DynamicObject find(long id) {
        String entity = ENTITY_OF.get(id);
        return entity == null ? null : TABLES.get(entity).get(id).copy(false);
    }

    /** Copies of the records of the entity that match all filters, ordered by "field [desc]". */
    public static synchronized DynamicObject[] select(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = TABLES.getOrDefault(entity, new HashMap<>()).values().stream()
                .map(row -> row.copy(false))
                .filter(row -> filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(row)))
                .collect(Collectors.toList());
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] parts = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> order = Comparator.comparing(row -> sortKey(row.get(parts[0])),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            rows.sort(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? order.reversed() : order);
        }
        return rows.toArray(new DynamicObject[0]);
    }

    private static Comparable<Object> sortKey(Object value) {
        Object key = value instanceof Date ? (Object) ((Date) value).getTime() : value;
        @SuppressWarnings("unchecked")
        Comparable<Object> comparable = key instanceof Comparable ? (Comparable<Object>) key : null;
        return comparable;
    }

    /**
     * Inserts the record, or writes its fields over the stored one, as a partly loaded object
     * saves only the fields it holds; a new record without an id gets one.
     */
    public static synchronized void put(DynamicObject obj) {
        long id = obj.getLong("id");
        if (id == 0L) {
            id = newId();
            obj.set("id", id);
        }
        NEXT_ID.accumulateAndGet(id + 1, Math::max);
        String entity = obj.getDataEntityType().getName();
        DynamicObject stored = TABLES.getOrDefault(entity, new HashMap<>()).get(id);
        DynamicObject copy = stored == null ? new DynamicObject(entity) : stored.copy(false);
        copy.getValues().putAll(obj.copy(true).getValues());
        copy.getValues().put("id", id);
        write(entity, id, copy);
    }

    public static synchronized void remove(String entity, long id) {
        if (TABLES.getOrDefault(entity, new HashMap<>()).containsKey(id)) {
            write(entity, id, null);
        }
    }

    private static void write(String entity, long id, DynamicObject row) {
        Map<Long, DynamicObject> table = TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
        DynamicObject previous = row == null ? table.remove(id) : table.put(id, row);
        if (row == null) {
            ENTITY_OF.remove(id);
        } else {
            ENTITY_OF.put(id, entity);
        }
        if (!TRANSACTIONS.isEmpty()) {
            TRANSACTIONS.peek().getUndo().add(new Object[] {entity, id, previous});
        }
    }

    /** The field names found on the entity's stored records. */
    public static synchronized Set<String> fields(String entity) {
        Set<String> fields = new LinkedHashSet<>();
        TABLES.getOrDefault(entity, new HashMap<>()).values().forEach(row -> fields.addAll(row.getValues().keySet()));
        return fields;
    }

    public static synchronized void begin(TXHandle handle) {
        TRANSACTIONS.push(handle);
    }

    /**
     * Ends the innermost transaction: a rollback restores what it overwrote; a nested commit
     * hands its undo entries to the enclosing transaction; an independent commit keeps its
     * writes out of every enclosing rollback.
     */
    public static synchronized void end(TXHandle handle, boolean rollback, boolean independent) {
        TRANSACTIONS.remove(handle);
        List<Object[]> undo = handle.getUndo();
        if (rollback) {
            for (int i = undo.size() - 1; i >= 0; i--) {
                Object[] entry = undo.get(i);
                String entity = (String) entry[0];
                long id = (Long) entry[1];
                DynamicObject previous = (DynamicObject) entry[2];
                if (previous == null) {
                    TABLES.get(entity).remove(id);
                    ENTITY_OF.remove(id);
                } else {
                    TABLES.get(entity).put(id, previous);
                    ENTITY_OF.put(id, entity);
                }
            }
        } else if (independent) {
            Set<Object> touched = undo.stream().map(entry -> entry[1]).collect(Collectors.toSet());
            TRANSACTIONS.forEach(outer -> outer.getUndo().removeIf(entry -> touched.contains(entry[1])));
        } else if (!TRANSACTIONS.isEmpty()) {
            TRANSACTIONS.peek().getUndo().addAll(undo);
        }
        undo.clear();
    }

    /** Everything stored, for printing. */
    public static synchronized Map<String, List<DynamicObject>> dump() {
        Map<String, List<DynamicObject>> all = new LinkedHashMap<>();
        TABLES.forEach((entity, rows) -> all.put(entity, new ArrayList<>(rows.values())));
        return all;
    }
}
