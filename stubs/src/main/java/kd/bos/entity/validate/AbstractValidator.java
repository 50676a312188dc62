/*
 * Stand-in for the host platform's validator base: the operated records, the operation's own
 * option and entity, and the error messages that block a record.
 */
package kd.bos.entity.validate;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;

    private OperateOption option;

    private String entityKey;

    private ValidateResult validateResult;

    private List<ExtendedDataEntity> falseDataEntities;

    /** Called by the operation engine before validate(). */
    public void initialize(ExtendedDataEntity[] dataEntities, OperateOption option, String entityKey,
            ValidateResult validateResult, List<ExtendedDataEntity> falseDataEntities) {
        this.dataEntities = dataEntities;
        this.option = option;
        this.entityKey = entityKey;
        this.validateResult = validateResult;
        this.falseDataEntities = falseDataEntities;
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public List<ExtendedDataEntity> getFalseDataEntities() {
        return falseDataEntities;
    }

    /**
     * In this stub a fatal message is stored exactly like an ordinary error, with no error level
     * attached, whereas the platform's validator records it at a fatal level apart from plain
     * errors.
     */
    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addErrorMessage(dataEntity, message);
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        validateResult.getAllErrorInfo().add(new OperateErrorInfo(message));
        if (!falseDataEntities.contains(dataEntity)) {
            falseDataEntities.add(dataEntity);
        }
    }
}
