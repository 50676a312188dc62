/*
 * Stand-in for the recruitment base application's per-thread value store.
 */
package kd.tsc.tsrbd.common.util;

import java.util.HashMap;
import java.util.Map;

public final class ThreadLocalUtil {

    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    private ThreadLocalUtil() {
    }

    public static void set(String key, Object value) {
        VALUES.get().put(key, value);
    }

    public static Object get(String key) {
        return VALUES.get().get(key);
    }

    public static void clear() {
        VALUES.remove();
    }
}
