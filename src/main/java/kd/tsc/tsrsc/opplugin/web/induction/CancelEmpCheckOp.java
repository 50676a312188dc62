/*
 * Runs the cancel-employment checks without changing data: it loads every field of the bill,
 * registers CancleEmpValidator, and, when the operate option carries a non-empty user_error_msg
 * variable, copies that message into the result and every option variable into the result's custom
 * data, leaving the success flag as it is.
 */
package kd.tsc.tsrsc.opplugin.web.induction;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsrsc.common.constants.induction.InductionConstants;
import kd.tsc.tsrsc.opplugin.validator.induction.CancleEmpValidator;

public final class CancelEmpCheckOp extends HRDataBaseOp implements InductionConstants, HRBaseConstants {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Every field is loaded so the validator can read any of them.
        e.getFieldKeys().addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CancleEmpValidator());
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);

        OperateOption option = this.getOption();
        OperationResult operationResult = e.getOperationResult();
        Map<String, String> variables = option.getVariables();
        // Both checks are needed: an empty map or a blank message leaves the validator's result
        // untouched.
        if (HRMapUtils.isNotEmpty(variables) && HRStringUtils.isNotEmpty(variables.get("user_error_msg"))) {
            String msg = variables.get("user_error_msg");
            operationResult.setMessage(HRStringUtils.isNotEmpty(msg) ? msg : null);
            operationResult.getCustomData().putAll(variables);
        }
    }
}
