/*
 * Operation plugin for the new-induction check. It loads the application, bill-number and status
 * fields, then runs four status validators on the selected rows. When the operation returns, it
 * can replace the result message with a text passed in through the operation option variables.
 */
package kd.tsc.tsrsc.opplugin.web.induction;

import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsrbd.common.util.Lists;
import kd.tsc.tsrsc.common.constants.induction.InductionConstants;
import kd.tsc.tsrsc.opplugin.validator.induction.AppFileCheckStatusValidator;
import kd.tsc.tsrsc.opplugin.validator.induction.InductionCheckStatusValidator;
import kd.tsc.tsrsc.opplugin.validator.induction.OfferCheckStatusValidator;
import kd.tsc.tsrsc.opplugin.validator.induction.OfferNoticeCheckStatusValidator;

/**
 * 新建报到单-校验
 */
public final class NewInductionCheckOp extends HRDataBaseOp implements HRBaseConstants, InductionConstants {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These four fields are added to the loaded properties so they are present on each data
        // entity the validators receive.
        e.getFieldKeys().addAll(Lists.newArrayList("applstatus", "billno", "inductionstatus", "billstatus"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // There is one validator each for the application file, the induction bill, the offer and
        // the offer notice status.
        e.addValidator(new AppFileCheckStatusValidator());
        e.addValidator(new InductionCheckStatusValidator());
        e.addValidator(new OfferCheckStatusValidator());
        e.addValidator(new OfferNoticeCheckStatusValidator());
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        OperationResult operationResult = e.getOperationResult();
        Map<String, String> variables = this.getOption().getVariables();

        // Only a non-empty user_error_msg variable replaces the message; otherwise the platform's
        // own result message is kept.
        if (HRMapUtils.isNotEmpty(variables)) {
            if (HRStringUtils.isNotEmpty(variables.get("user_error_msg"))) {
                String msg = variables.get("user_error_msg");
                operationResult.setMessage(HRStringUtils.isNotEmpty(msg) ? msg : null);
            }
        }
    }
}
