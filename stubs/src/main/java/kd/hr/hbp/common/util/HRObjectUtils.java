/*
 * Stand-in for the host platform's HR object helper. Empty means null, or a dynamic object without
 * any non-null property (an id 0 counts as none).
 */
package kd.hr.hbp.common.util;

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
        return obj == null;
    }
}
