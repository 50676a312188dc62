/*
 * Checks each record's salary sub-pages by re-running their own save operation in validation-only
 * mode and copying any failures onto the parent record. validate reads the serialized sub-page
 * data from the operation option once, then, for every record whose salary setting resolves to
 * enabled, hands each sub-page to validateChildPage. That method rebuilds the sub-page object from
 * JSON and calls save with onlyvalidate set. addChildErrors turns the returned error messages into
 * fatal errors on the parent, or raises the sub-page's interaction prompt when no record has
 * failed yet.
 */
package kd.tsc.tsrsc.opplugin.validator.offer;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.interaction.KDInteractionException;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.util.hpfs.chgrecord.serialization.CustomDynamicObjectJsonSerializer;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsrbd.common.util.AppConfigUtil;
import kd.tsc.tsrsc.business.application.service.IDecAdjTempTccApplicationService;

/**
 * @desc 定薪子页面校验器
 *
 */
public class DecAdjTempValidator extends HRDataBaseValidator {

    /**
     * Records one line per sub-page check, warn on failure and info on success, with the form id.
     */
    private static final Log LOG = LogFactory.getLog(DecAdjTempValidator.class);

    @Override
    public void validate() {
        // 提取子页面数据
        Map<String, String> childDataMap =
                IDecAdjTempTccApplicationService.getInstance().parseChildData(getOption());

        // With no sub-page data, no record is checked and the salary setting is never read.
        if (childDataMap.isEmpty()) {
            return;
        }

        // 对每个单据校验子页面
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            // Every sub-page in the map is checked against each enabled record, so two enabled
            // records with three sub-pages cause six validation-only saves.
            DynamicObject dynamicObject = dataEntity.getDataEntity();

            // 检查定薪是否启用
            if (isDecAdjTempEnabled(dynamicObject)) {
                // 校验子页面数据
                for (Map.Entry<String, String> childEntry : childDataMap.entrySet()) {
                    validateChildPage(dataEntity, childEntry.getKey(), childEntry.getValue());
                }
            }
        }
    }

    /**
     * 校验子页面：onlyValidate=true
     */
    private void validateChildPage(ExtendedDataEntity dataEntity, String childFormId, String childDataJson) {
        // The flag defaults to "false", so sub-pages are skipped only when the caller explicitly
        // sets it to "true" for a repeated run.
        String variableValue = this.getOption().getVariableValue("again_do_after_only_validate", "false");
        if (Boolean.TRUE.toString().equals(variableValue)) {
            // 再次执行时仅校验主单据，跳过子页面校验
            return;
        }
        // 1. 还原子页面数据
        DynamicObject childData = CustomDynamicObjectJsonSerializer.parseDynamicObjectJson(childDataJson, childFormId);

        // 2. 设置 onlyValidate=true
        OperateOption option = OperateOption.create();
        // Without this flag the save would persist the sub-page instead of only validating it.
        option.setVariableValue("onlyvalidate", String.valueOf(true));
        // hasRight=true 跳过子单据自身的权限检查
        option.setVariableValue("ishasright", String.valueOf(true));

        // 3. 调用子页面保存操作（只校验）
        OperationResult result = OperationServiceHelper.executeOperate("save", childFormId,
                new DynamicObject[] {childData}, option);

        // 4. 处理校验结果
        if (!result.isSuccess()) {
            // Failures land on the parent record, because the sub-page object is not one of this
            // validator's data entities.
            addChildErrors(dataEntity, result);
            LOG.warn("子页面校验失败: formId={}", childFormId);
        } else {
            LOG.info("子页面校验通过: formId={}", childFormId);
        }
    }

    /**
     * 添加子页面错误
     */
    private void addChildErrors(ExtendedDataEntity dataEntity, OperationResult result) {
        // Each null layer is skipped, and blank messages are dropped so that no empty fatal error
        // is added.
        if (result.getValidateResult() != null) {
            List<ValidateResult> errors = result.getValidateResult().getValidateErrors();
            if (errors != null) {
                for (ValidateResult validateResult : errors) {
                    List<OperateErrorInfo> errorInfos = validateResult.getAllErrorInfo();
                    if (errorInfos != null) {
                        for (OperateErrorInfo errorInfo : errorInfos) {
                            String msg = errorInfo.getMessage();
                            if (HRStringUtils.isNotEmpty(msg)) {
                                addFatalErrorMessage(dataEntity, msg);
                            }
                        }
                    }
                }
            }
        }

        // 处理交互提示
        // 仅当不存在校验失败的单据时，才抛出子页面的交互提示；否则保持普通校验失败路径。
        if (getFalseDataEntities().isEmpty() && result.getInteractionContext() != null) {
            // The exception leaves validate, so any remaining sub-pages and records in that call
            // are not checked.
            throw new KDInteractionException(result.getSponsor(), result.getInteractionContext());
        }
    }

    /**
     * 检查定薪是否启用
     * 优先读取单据头字段 salaryparam，若为空则读取应用参数 salary
     */
    private boolean isDecAdjTempEnabled(DynamicObject dataEntity) {
        // A non-empty header value decides on its own: "1" or "no" returns false without
        // consulting the app parameter.
        String salaryparam = dataEntity.getString("salaryparam");
        if (HRStringUtils.isNotEmpty(salaryparam)) {
            // Only "0" or "true" in any case, for example "TRUE", count as enabled.
            return "0".equals(salaryparam) || Boolean.TRUE.toString().equalsIgnoreCase(salaryparam);
        }

        // The app parameter is looked up per organization, so records of different orgs in one
        // batch can resolve differently.
        long orgId = dataEntity.getLong("org.id");
        Object param = AppConfigUtil.getTsrscAppParam("salary", orgId);

        if (param == null) {
            return false;
        }

        if (param instanceof Boolean) {
            return (Boolean)param;
        }

        if (param instanceof String) {
            return "0".equals(param) || Boolean.TRUE.toString().equalsIgnoreCase((String)param);
        }

        // Any other parameter type, such as a number, is treated as disabled.
        return false;
    }
}
