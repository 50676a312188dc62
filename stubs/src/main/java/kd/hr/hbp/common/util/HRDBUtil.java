/*
 * Stand-in for the host platform's HR SQL helper. It runs one statement form on the in-memory
 * store, by the platform's naming: "UPDATE t_<entity> SET f<a> = ?, f<b> = ? WHERE fid = ?". Table
 * t_<entity> holds the records of <entity>, fid is the id, and a column f<field>id is the
 * reference field <field> (any other column f<field> is the value field <field>). It returns the
 * number of records changed. Other statements are rejected.
 */
package kd.hr.hbp.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;

public final class HRDBUtil {

    private static final Pattern UPDATE =
            Pattern.compile("\\s*UPDATE\\s+t_(\\w+)\\s+SET\\s+(.+?)\\s+WHERE\\s+fid\\s*=\\s*\\?\\s*", Pattern.CASE_INSENSITIVE);

    private static final Pattern ASSIGN = Pattern.compile("\\s*f(\\w+)\\s*=\\s*\\?\\s*", Pattern.CASE_INSENSITIVE);

    private HRDBUtil() {
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        Matcher update = UPDATE.matcher(sql);
        if (!update.matches()) {
            throw new IllegalArgumentException("Unsupported SQL: " + sql);
        }
        String[] assigns = update.group(2).split(",");
        if (params == null || params.length != assigns.length + 1) {
            throw new IllegalArgumentException("Expected " + (assigns.length + 1) + " parameters: " + sql);
        }
        String entity = update.group(1).toLowerCase();
        DynamicObject[] rows = DataStore.select(entity, new QFilter[] {new QFilter("id", "=", params[assigns.length])}, null);
        for (DynamicObject row : rows) {
            for (int i = 0; i < assigns.length; i++) {
                Matcher assign = ASSIGN.matcher(assigns[i]);
                if (!assign.matches()) {
                    throw new IllegalArgumentException("Unsupported assignment: " + assigns[i]);
                }
                String column = assign.group(1).toLowerCase();
                row.set(column.endsWith("id") ? column.substring(0, column.length() - 2) + "_id" : column, params[i]);
            }
            DataStore.put(row);
        }
        return rows.length;
    }
}
