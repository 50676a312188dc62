/*
 * Flags candidates whose application status is 3 by writing a message into the operation option
 * instead of adding a validation error. No error is added here, so the caller has to read the
 * user_error_msg variable to act on it.
 */
package kd.tsc.tsrsc.opplugin.validator.induction;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsrsc.common.constants.induction.InductionConstants;

/**
 * @Description 入职协同-应聘档案状态校验器
 */
public class AppFileCheckStatusValidator extends HRDataBaseValidator implements HRBaseConstants, InductionConstants {
    @Override
    public void validate() {
        super.validate();
        OperateOption option = this.getOption();
        // 1. 获取单据数据
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            //application status
            String applStatus = dataEntity.getDataEntity().getString("applstatus");
            if ("3".equals(applStatus)) {
                String errorMsg = ResManager.loadKDString("候选人应聘已结束，无需再发起入职协同申请。",
                        "AppFileCheckValidator_0", "tsc-tsrsc-opplugin");
                // Every matching record overwrites the same variable, so with several ended
                // applications only one message is left.
                option.setVariableValue("user_error_msg", errorMsg);
            }
        }
    }
}
