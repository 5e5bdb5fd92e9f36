/*
 * Stand-in for the host platform's database (no host class of this name), written from this project's callers.
 * Holds the stored records of every entity in memory, by entity number and id, in insertion order.
 */
package kd.bos.orm;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class DataStore {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>(32);
    private static final AtomicLong NEXT_ID = new AtomicLong(100000L);

    /** Empties every stored record. */
    public static synchronized void clear() {
        TABLES.clear();
    }

    public static synchronized Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>(16));
    }

    public static synchronized Map<String, Map<Object, DynamicObject>> tables() {
        return TABLES;
    }

    public static synchronized DynamicObject get(String entity, Object id) {
        Map<Object, DynamicObject> table = TABLES.get(entity);
        return table == null || id == null ? null : table.get(Values.normalizeId(id));
    }

    /** A new id, above every id given so far. */
    public static long nextId() {
        return NEXT_ID.incrementAndGet();
    }

    /** Keeps new ids above an id given by a caller. */
    public static void seenId(Object id) {
        if (id instanceof Long) {
            NEXT_ID.accumulateAndGet((Long) id, Math::max);
        }
    }
}
