/*
 * Stand-in for the host platform's HR object helper. Empty means null, a dynamic object without
 * any non-null property (an id 0 counts as none), or an empty string, collection, map or array.
 */
package kd.hr.hbp.common.util;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public final class HRObjectUtils {

    private HRObjectUtils() {
    }

    public static boolean isEmpty(Object obj) {
        if (obj instanceof DynamicObject) {
            return ((DynamicObject) obj).getValues().entrySet().stream().allMatch(e -> e.getValue() == null
                    || "id".equals(e.getKey()) && Objects.equals(DynamicObject.idOf(e.getValue()), 0L));
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj instanceof Object[]) {
            return ((Object[]) obj).length == 0;
        }
        return obj == null;
    }
}
