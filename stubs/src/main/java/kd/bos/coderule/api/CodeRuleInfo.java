/*
 * Stand-in for the host platform's code rule descriptor: the entity it numbers and the id of the
 * rule record (entity "bos_coderule") that CodeRuleServiceHelper keeps in the store.
 */
package kd.bos.coderule.api;

public class CodeRuleInfo {

    private final String entity;

    private final long ruleId;

    public CodeRuleInfo(String entity, long ruleId) {
        this.entity = entity;
        this.ruleId = ruleId;
    }

    public String getEntity() {
        return entity;
    }

    public long getRuleId() {
        return ruleId;
    }
}
