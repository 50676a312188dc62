/*
 * Decides, for each selected record, whether its latest induction bill may be cancelled, and
 * reports the result through fatal errors and through the operation option. It finds the latest
 * bill and rejects every status in a fixed blocking list. It then repeats the query with the
 * user's data rule to check permission, and finally loads the linked onboarding record, whose
 * enroll status selects an error or a confirmation prompt. The user_error_msg and
 * user_confirm_flag variables sit in one option shared by all records, so a later record's message
 * replaces an earlier one's.
 */
package kd.tsc.tsrsc.opplugin.validator.induction;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsrbd.business.domain.CommonDomain;
import kd.tsc.tsrbd.common.util.StringUtil;
import kd.tsc.tsrsc.common.constants.induction.InductionConstants;
import kd.tsc.tsrsc.common.emnus.InductionStatusEnum;

/**
 * @Description 入职协同-取消入职校验器
 */
public class CancleEmpValidator extends HRDataBaseValidator implements HRBaseConstants, InductionConstants {

    @Override
    public void validate() {
        super.validate();
        OperateOption option = this.getOption();
        // 1. 获取单据数据
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 2. 获取单据类型
        String entityKey = this.getEntityKey();
        // 3.获取数据规则
        QFilter dataRuleFilter = PermissionServiceHelper.getDataRule(RequestContext.get().getCurrUserId(), "tsrsc",
                "tsrsc_induction", "47150e89000000ac");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 4、查询最新的入职协同单
            QFilter isLastFilter = new QFilter("islatest", "=", '1');
            Long id = dataEntity.getDataEntity().getLong("id");
            // On the induction entity the record id is the bill id; on any other entity it is used
            // as an application file id, so the validator works from both kinds of list.
            QFilter idFilter = "tsrsc_induction".equals(entityKey) ? new QFilter("id", "=", id)
                    : new QFilter("appfile", "=", id);
            DynamicObject inductionObj = new CommonDomain("tsrsc_induction").queryOne("inductionstatus,perorg,onbrdinfo",
                    new QFilter[]{isLastFilter, idFilter});
            // Only the latest bill counts; if none exists the record passes with no further
            // checks.
            if (!HRObjectUtils.isEmpty(inductionObj)) {
                // 5、判断入职流程状态
                String inductionStatus = inductionObj.getString("inductionstatus");
                // Any status not in this list is allowed to go on to cancellation, so a new status
                // value is allowed too unless it is added here.
                if (StringUtil.anyMatchStr(inductionStatus, new String[]{"A", "B", "G", "D", "E", InductionStatusEnum.NOCHECK.getValue(),
                        "F", InductionStatusEnum.INITEMPING.getValue(), InductionStatusEnum.INITEMPFAIL.getValue(),
                        InductionStatusEnum.BEENEMP.getValue(), InductionStatusEnum.BEENREG.getValue(),
                        InductionStatusEnum.LEVELOFFICE.getValue(), InductionStatusEnum.CANCLEEMP.getValue()})) {
                    // 请选择状态为“发起入职成功”的入职协同申请单进行取消入职。
                    String errorMsg = ResManager.loadKDString("请选择状态为“发起入职成功”的入职协同申请单进行取消入职。",
                            "CancleEmpValidator_0", "tsc-tsrsc-opplugin");
                    option.setVariableValue("user_error_msg", errorMsg);
                    this.addFatalErrorMessage(dataEntity, errorMsg);
                    // The rest of this record's checks are skipped; the next record is checked.
                    continue;
                }
                // 6、判断是否有数据规则权限
                if (dataRuleFilter != null) {
                    // The same query is run again with the data rule added; if the bill no longer
                    // comes back, the user lacks permission. When the permission service gives no
                    // rule, this check is skipped.
                    DynamicObject inductionObjDataRule = new CommonDomain("tsrsc_induction").queryOne(
                            "inductionstatus,perorg,onbrdinfo", new QFilter[]{isLastFilter, idFilter, dataRuleFilter});
                    if (HRObjectUtils.isEmpty(inductionObjDataRule)) {
                        // 您没有【入职协同申请单】【取消入职】的数据规则权限。
                        String errorMsg = ResManager.loadKDString("您没有【入职协同申请单】【取消入职】的数据规则权限。",
                                "InitEmpValidator_4", "tsc-tsrsc-opplugin");
                        this.addFatalErrorMessage(dataEntity, errorMsg);
                        option.setVariableValue("user_error_msg", errorMsg);
                        // Like the status check, this moves on to the next record.
                        continue;
                    }
                }
                // 7、查询入职办理单数据
                Long onbrdInfoId = inductionObj.getLong("onbrdinfo");
                DynamicObject onbrdInfoObj = new CommonDomain("hom_onbrdinfo").queryOne("enrollstatus",
                        new QFilter[]{new QFilter("id", "=", onbrdInfoId)});
                // A missing onboarding record is fatal but does not return, so later records are
                // still validated.
                if (HRObjectUtils.isEmpty(onbrdInfoObj)) {
                    // 入职办理单不存在。
                    String errorMsg = ResManager.loadKDString("入职办理单不存在。", "CancleEmpValidator_4",
                            "tsc-tsrsc-opplugin");
                    option.setVariableValue("user_error_msg", errorMsg);
                    this.addFatalErrorMessage(dataEntity, errorMsg);
                }
                if (!HRObjectUtils.isEmpty(onbrdInfoObj)) {
                    // 8、判断入职办理单状态
                    String enrollStatus = onbrdInfoObj.getString("enrollstatus");
                    // Enroll statuses 3 and 4 block cancellation with a fatal error and the
                    // matching message.
                    if (StringUtil.anyMatchStr(enrollStatus, new String[]{"3", "4"})) {
                        String errorMsg = ResManager.loadKDString(
                                "当前候选人入职办理单状态为“已入职/入职终止”，仅“待启动入职/入职流程中”状态时，允许取消入职。",
                                "CancleEmpValidator_1", "tsc-tsrsc-opplugin");
                        option.setVariableValue("user_error_msg", errorMsg);
                        this.addFatalErrorMessage(dataEntity, errorMsg);
                    }
                    // Status 1 is not an error: only the option variables are set. The
                    // user_confirm_flag built by appendStr from the validator name and 1 asks the
                    // caller to confirm that the onboarding record will be deleted.
                    if (StringUtil.anyMatchStr(enrollStatus, new String[]{"1"})) {
                        String errorMsg = ResManager.loadKDString(
                                "入职办理单将被删除，该操作无法恢复，如有需要可再次新增入职协同申请并发起入职，确认取消入职吗？",
                                "CancleEmpValidator_2", "tsc-tsrsc-opplugin");
                        option.setVariableValue("user_error_msg", errorMsg);
                        option.setVariableValue("user_confirm_flag",
                                StringUtil.appendStr(new String[]{"CancleEmpValidator", "1"}));
                    }
                    // Status 2 also only sets a prompt and a flag, here built from the validator
                    // name and 2, warning that onboarding will be terminated. Any other enroll
                    // status leaves the option untouched.
                    if (StringUtil.anyMatchStr(enrollStatus, new String[]{"2"})) {
                        String errorMsg = ResManager.loadKDString(
                                "入职办理活动将被终止，该操作无法恢复，如有需要可再次新增入职协同申请并发起入职。",
                                "CancleEmpValidator_3", "tsc-tsrsc-opplugin");
                        option.setVariableValue("user_error_msg", errorMsg);
                        option.setVariableValue("user_confirm_flag",
                                StringUtil.appendStr(new String[]{"CancleEmpValidator", "2"}));
                    }
                }
            }
        }
    }
}
