/*
 * Runs the same InitEmpValidator as InitEmpOp with every bill field loaded, but makes no status
 * changes and creates no bills, so it only reports whether onboarding can be started. After the
 * operation, a non-empty user_error_msg option variable replaces the result message.
 */
package kd.tsc.tsrsc.opplugin.web.induction;

import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsrsc.common.constants.induction.InductionConstants;
import kd.tsc.tsrsc.opplugin.validator.induction.InitEmpValidator;

/**
 * 校验发起入职操作插件
 */
public final class InitEmpCheckOp extends HRDataBaseOp implements InductionConstants, HRBaseConstants {

    private static final Log LOG = LogFactory.getLog(InitEmpCheckOp.class);

    /** 字段映射配置 */
    private InductionOpHelper.FieldMappingResult mappingResult;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // All fields of the bill entity type are requested so none is missing when the validator
        // reads the bill.
        e.getFieldKeys().addAll(this.billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new InitEmpValidator());
    }

    /**
     * 操作执行后设置错误消息
     */
    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        OperationResult operationResult = e.getOperationResult();
        Map<String, String> variables = getOption().getVariables();
        // Unlike InitEmpOp, only the message is replaced here; the success flag of the result is
        // left as it was.
        if (HRMapUtils.isNotEmpty(variables) && HRStringUtils.isNotEmpty(variables.get("user_error_msg"))) {
            String msg = variables.get("user_error_msg");
            operationResult.setMessage(HRStringUtils.isNotEmpty(msg) ? msg : null);
        }
    }
}
