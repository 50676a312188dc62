/*
 * Stand-in for the host platform's query filter: "=", "!=", "in" and "not in" on a property or a
 * dotted path, evaluated against the records of the in-memory store. A path through entry rows
 * matches when any row matches. and() adds to this filter and returns it.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;

    private final String cp;

    private final Object value;

    private final List<QFilter> nest = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nest.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** Whether the record meets this filter and every filter added with and(). */
    public boolean test(DynamicObject row) {
        List<String> actual = valuesAt(Collections.singletonList(row), property.split("\\."), 0);
        List<String> expected = expected();
        boolean hit;
        switch (cp) {
            case "=":
            case "in":
                hit = actual.stream().anyMatch(expected::contains);
                break;
            case "!=":
            case "not in":
                hit = actual.stream().anyMatch(v -> !expected.contains(v));
                break;
            // Any other compare type throws in this stub, whereas the platform's QFilter also
            // accepts operators such as ">", "<" and "like".
            default:
                throw new IllegalArgumentException("unsupported compare type: " + cp);
        }
        return hit && nest.stream().allMatch(f -> f.test(row));
    }

    private List<String> expected() {
        Collection<?> items;
        if (value instanceof Collection) {
            items = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            items = Arrays.asList((Object[]) value);
        } else {
            items = Collections.singletonList(value);
        }
        return items.stream().map(QFilter::normalize).collect(Collectors.toList());
    }

    private static List<String> valuesAt(List<?> objects, String[] path, int index) {
        List<Object> next = new ArrayList<>();
        for (Object obj : objects) {
            Object value = obj instanceof DynamicObject ? ((DynamicObject) obj).get(path[index]) : null;
            if (value instanceof DynamicObjectCollection) {
                next.addAll((DynamicObjectCollection) value);
            } else if (index + 1 < path.length && value instanceof Long) {
                next.add(((DynamicObject) obj).getDynamicObject(path[index]));
            } else {
                next.add(value);
            }
        }
        if (index + 1 == path.length) {
            return next.stream().map(QFilter::normalize).collect(Collectors.toList());
        }
        return valuesAt(next.stream().filter(Objects::nonNull).collect(Collectors.toList()), path, index + 1);
    }

    /** Both sides compare as text: true and '1' alike, a reference as its id, a date as its time. */
    private static String normalize(Object value) {
        if (value instanceof DynamicObject) {
            value = DynamicObject.idOf(value);
        }
        if (value instanceof Date) {
            value = ((Date) value).getTime();
        }
        if (value instanceof Boolean || "true".equalsIgnoreCase(String.valueOf(value))
                || "false".equalsIgnoreCase(String.valueOf(value))) {
            return Boolean.parseBoolean(String.valueOf(value)) ? "1" : "0";
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) ? String.valueOf(((Number) value).longValue()) : String.valueOf(value);
        }
        return value == null ? null : value.toString();
    }

    @Override
    public String toString() {
        String text = property + " " + cp + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        return nest.isEmpty() ? text : "(" + text + nest.stream().map(f -> " AND " + f).collect(Collectors.joining()) + ")";
    }
}
