/*
 * Stand-in for the host platform's error message of one record.
 */
package kd.bos.entity.operate.result;

public class OperateErrorInfo extends OperateInfo {

    public OperateErrorInfo(String message) {
        super(message);
    }
}
