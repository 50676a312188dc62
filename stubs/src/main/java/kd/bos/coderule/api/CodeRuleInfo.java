/*
 * Stand-in for the host platform's code rule descriptor: the id of the rule record (entity
 * "bos_coderule") that CodeRuleServiceHelper keeps in the store.
 */
package kd.bos.coderule.api;

public class CodeRuleInfo {

    private final long ruleId;

    public CodeRuleInfo(long ruleId) {
        this.ruleId = ruleId;
    }

    public long getRuleId() {
        return ruleId;
    }
}
