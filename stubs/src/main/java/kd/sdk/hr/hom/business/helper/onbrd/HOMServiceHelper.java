/*
 * Stand-in for the onboarding application's service of former employees. Former employees are
 * store records of entity "hom_formeremployee" with number (credential number) and
 * credentialstype (reference). Each asked number maps to the properties of its matching record
 * of that credential type, or to an empty map when there is none.
 */
package kd.sdk.hr.hom.business.helper.onbrd;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;

public final class HOMServiceHelper {

    private HOMServiceHelper() {
    }

    public static Map<String, Map<String, Object>> isFormerEmployeeByCreNumberAndCreType(List<String> creNumbers, Long creTypeId) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (String number : creNumbers) {
            DynamicObject[] rows = DataStore.select("hom_formeremployee", new QFilter[] {
                new QFilter("number", "=", number), new QFilter("credentialstype", "=", creTypeId)}, null);
            result.put(number, rows.length == 0 ? new HashMap<String, Object>() : new LinkedHashMap<>(rows[0].getValues()));
        }
        return result;
    }
}
