/*
 * Stand-in for the host platform's error message of one record, with its level ("FatalError" or
 * "Error").
 */
package kd.bos.entity.operate.result;

public class OperateErrorInfo extends OperateInfo {

    private final String level;

    public OperateErrorInfo(Object pkValue, String message, String level) {
        super(pkValue, message);
        this.level = level;
    }

    public String getLevel() {
        return level;
    }
}
