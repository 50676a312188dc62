/*
 * Stand-in for the host platform's TCC (try-confirm-cancel) global session. begin() opens a
 * session on the current thread; Try() records the try as a store record of entity
 * "kdtx_tcctry": txcode, route, cloud, app, service and the parameter's fields in lower case (a
 * Map's entries, or else the parameter object's own fields). The record is written in the
 * current transaction, so a rollback cancels it. Try() fails with a
 * TCCTryException when no session was begun on the thread, or when the service refuses tries: a
 * store record of entity "kdtx_tccservice" names it (service) with enable false.
 */
package kd.bos.kdtx.sdk.session.tcc;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.db.DataStore;
import kd.bos.kdtx.common.exception.TCCTryException;
import kd.bos.orm.query.QFilter;

public final class TCCGlobalSession {

    private static final ThreadLocal<String[]> SESSION = new ThreadLocal<>();

    private TCCGlobalSession() {
    }

    public static void begin(String txCode, DBRoute route, boolean autoCommit) {
        SESSION.set(new String[] {txCode, route == null ? null : route.getRouteKey()});
    }

    public static void Try(String cloud, String app, String service, Object param, Object attachment) {
        String[] session = SESSION.get();
        if (session == null) {
            throw new TCCTryException("No TCC global session was begun for " + service);
        }
        if (DataStore.select("kdtx_tccservice", new QFilter[] {new QFilter("service", "=", service),
            new QFilter("enable", "=", Boolean.FALSE)}, null).length > 0) {
            throw new TCCTryException("The TCC service " + service + " refused the try");
        }
        DynamicObject record = new DynamicObject("kdtx_tcctry");
        record.set("txcode", session[0]);
        record.set("route", session[1]);
        record.set("cloud", cloud);
        record.set("app", app);
        record.set("service", service);
        if (param instanceof Map) {
            ((Map<?, ?>) param).forEach((k, v) -> record.set(String.valueOf(k).toLowerCase(), v));
        } else if (param != null) {
            try {
                for (Field field : param.getClass().getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        record.set(field.getName().toLowerCase(), field.get(param));
                    }
                }
            } catch (IllegalAccessException e) {
                throw new TCCTryException(e.getMessage());
            }
        }
        DataStore.put(record);
    }
}
