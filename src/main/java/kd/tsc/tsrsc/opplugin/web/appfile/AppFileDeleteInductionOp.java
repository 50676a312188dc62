/*
 * When these records are deleted, also deletes their induction applications that are latest and
 * have bill status A, inside the same transaction. The plugin loads all fields and registers
 * InductionBeforeDeleteValidator. In beginOperationTransaction it collects the deleted ids,
 * queries inductions by appfile.id and runs the platform delete on them. Any failure of that
 * nested delete is rethrown as KDBizException, so the outer delete operation fails as well.
 */
package kd.tsc.tsrsc.opplugin.web.appfile;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsrsc.business.application.service.IInductionApplicationService;
import kd.tsc.tsrsc.common.constants.induction.InductionConstants;
import kd.tsc.tsrsc.opplugin.validator.induction.InductionBeforeDeleteValidator;

/**
 * 删除招聘申请时删除关联的暂存入职申请
 *
 */
public final class AppFileDeleteInductionOp extends HRDataBaseOp implements HRBaseConstants, InductionConstants {
    /**
     * 入职申请服务
     */
    private final IInductionApplicationService iInductionApplicationService =
            IInductionApplicationService.getInstance();

    /**
     * @param e 事件
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Adds the induction validator to this operation, so its checks apply to the records being
        // deleted.
        e.addValidator(new InductionBeforeDeleteValidator());
    }

    /**
     * @param args 参数
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        if (args.getDataEntities().length == 0) {
            return;
        }
        // Collects the id of every record in the batch; these ids are matched against appfile.id
        // on the induction records.
        List<Long> appIdList = Arrays.stream(args.getDataEntities()).map(dynamicObject ->
                dynamicObject.getLong("id")).collect(Collectors.toList());
        // This is always true after the empty check above, since the list holds one id per entity.
        if (appIdList.size() > 0) {
            QFilter qFilter = new QFilter("appfile.id", "in", appIdList);
            qFilter.and("islatest", "=", Boolean.TRUE);
            qFilter.and("billstatus", "=", "A");
            DynamicObject[] inductions = iInductionApplicationService.loadDynamicObjectArray(new QFilter[]{qFilter});
            // When no matching induction exists there is nothing to cascade, so the parent delete
            // proceeds on its own.
            if (HRArrayUtils.isEmpty(inductions)) {
                return;
            }
            // The nested delete runs with ishasright set to true. As a result, the rights check on
            // inductions does not block deleting the parent.
            OperateOption operateOption = OperateOption.create();
            // 忽略权限验证
            operateOption.setVariableValue("ishasright", Boolean.TRUE.toString());
            // 创建操作服务
            OperationServiceImpl operationService = new OperationServiceImpl();
            // 调用删除服务
            OperationResult result =
                    operationService.localInvokeOperation("delete", inductions, operateOption);
            // 调用失败时抛出异常
            if (!result.isSuccess()) {
                // Validation errors take priority: the message of the first error in the first
                // ValidateResult becomes the exception text. If that result carries no error info,
                // control falls through to the generic result message.
                if (result.getValidateResult().getValidateErrors().size() > 0) {
                    // 获取单据校验信息
                    List<OperateErrorInfo> errorInfos =
                            result.getValidateResult().getValidateErrors().get(0).getAllErrorInfo();
                    if (errorInfos != null && errorInfos.size() > 0) {
                        // 仅仅抛第一条错误信息
                        throw new KDBizException(
                                new ErrorCode("DELETE", errorInfos.get(0).getMessage()));
                    }
                }
                // 无校验错误信息时抛出操作结果信息
                throw new KDBizException(
                        new ErrorCode("DELETE", result.getMessage()));
            }
        }
    }
}
