/*
 * Stand-in for the host platform's code rule service. A rule is a store record of entity
 * "bos_coderule" with entity (the entity number it numbers), prefix and seq (the last number
 * given, 0 at first). Each number increments seq in the record and is prefix + seq padded to six
 * digits, so numbers are distinct. Without a rule for the entity there is no rule and no number
 * (null). The object being numbered and the org do not change the number.
 */
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;

public final class CodeRuleServiceHelper {

    private CodeRuleServiceHelper() {
    }

    public static CodeRuleInfo getCodeRule(String entity, DynamicObject obj, String orgId) {
        DynamicObject[] rules = DataStore.select("bos_coderule", new QFilter[] {new QFilter("entity", "=", entity)}, null);
        return rules.length == 0 ? null : new CodeRuleInfo(rules[0].getLong("id"));
    }

    public static String getNumber(String entity, DynamicObject obj, String orgId) {
        return getNumber(getCodeRule(entity, obj, orgId), obj);
    }

    public static synchronized String getNumber(CodeRuleInfo rule, DynamicObject obj) {
        DynamicObject record = rule == null ? null : DataStore.find(rule.getRuleId());
        if (record == null) {
            return null;
        }
        long seq = record.getLong("seq") + 1;
        record.set("seq", seq);
        DataStore.put(record);
        String prefix = record.getString("prefix");
        return (prefix == null ? "" : prefix) + String.format("%06d", seq);
    }
}
