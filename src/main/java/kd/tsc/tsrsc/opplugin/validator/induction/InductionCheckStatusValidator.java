/*
 * Before a new induction application is raised for a candidate, checks the candidate's latest
 * induction bill and writes a message into the user_error_msg option variable when that bill is in
 * progress, has started onboarding, or has finished it. No fatal error is added, so the result
 * reaches the caller only through the option. A bill id passed in ignoreInductionId is left out of
 * the lookup, so that bill cannot block itself.
 */
package kd.tsc.tsrsc.opplugin.validator.induction;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsrbd.common.util.Lists;
import kd.tsc.tsrbd.common.util.StringUtil;
import kd.tsc.tsrsc.business.domain.induction.service.IinductionDomainService;
import kd.tsc.tsrsc.common.constants.induction.InductionConstants;
import kd.tsc.tsrsc.common.emnus.InductionStatusEnum;

/**
 * @Description 入职协同-发起前状态校验器
 */
public class InductionCheckStatusValidator extends HRDataBaseValidator implements HRBaseConstants, InductionConstants {
    @Override
    public void validate() {
        super.validate();
        // 1. 获取单据数据
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            OperateOption option = this.getOption();
            Map<String, String> variables = option.getVariables();
            // 2. 查询最新的入职协同单（islatest = 1）
            Long appFileId = dataEntity.getDataEntity().getLong("id");
            List<QFilter> inductionQFilters = Lists.newArrayList(new QFilter[]{new QFilter("appfile", "=", appFileId),
                    new QFilter("islatest", "=", "1")});
            // ignoreInductionId must parse as a long; a non-numeric value makes parseLong throw
            // NumberFormatException and ends validation.
            if (HRStringUtils.isNotEmpty(variables.get("ignoreInductionId"))) {
                inductionQFilters.add(new QFilter("id", "!=", Long.parseLong(variables.get("ignoreInductionId"))));
            }
            // If no latest bill remains after the filters, nothing is written and the candidate
            // may proceed.
            DynamicObject inductionObj = IinductionDomainService.getInstance().queryOne("inductionstatus,billno",
                    inductionQFilters.toArray(new QFilter[0]));
            if (!HRObjectUtils.isEmpty(inductionObj)) {
                // 3. 判断主记录状态
                String billno = inductionObj.getString("billno");
                String inductionStatus = inductionObj.getString("inductionstatus");
                // A, B, G and D are the in-process statuses; a status outside all three groups
                // leaves the option unchanged.
                if (StringUtil.anyMatchStr(inductionStatus, new String[]{"A", "B", "G", "D"})) {
                    String errorMsg = ResManager.loadKDString(
                            "候选人当前有流程中的入职协同申请单（编号：{0}），请等待单据状态流转为“审批通过/审批不通过/免审批/已废弃/发起入职失败/已取消入职”后，再发起入职协同申请。",
                            "InductionCheckStatusValidator_0", "tsc-tsrsc-opplugin", new Object[]{billno});
                    option.setVariableValue("user_error_msg", errorMsg);
                }
                // Each group writes the same shared variable, so after the loop the message left
                // belongs to the last record that matched any group.
                if (StringUtil.anyMatchStr(inductionStatus, new String[]{InductionStatusEnum.INITEMPING.getValue(),
                        InductionStatusEnum.INITEMPSUC.getValue()})) {
                    // 候选人入职流程已开始，请取消入职后，再发起入职协同申请。
                    String errorMsg = ResManager.loadKDString("候选人入职流程已开始，请取消入职后，再发起入职协同申请。",
                            "InductionCheckStatusValidator_1", "tsc-tsrsc-opplugin");
                    option.setVariableValue("user_error_msg", errorMsg);
                }
                // Like the two checks above, this only reports through the option and never blocks
                // the operation itself.
                if (StringUtil.anyMatchStr(inductionStatus, new String[]{InductionStatusEnum.BEENEMP.getValue(),
                        InductionStatusEnum.BEENREG.getValue(), InductionStatusEnum.LEVELOFFICE.getValue()})) {
                    // 候选人入职流程已结束，无需再发起入职协同申请。
                    String errorMsg = ResManager.loadKDString("候选人入职流程已结束，无需再发起入职协同申请。",
                            "InductionCheckStatusValidator_2", "tsc-tsrsc-opplugin");
                    option.setVariableValue("user_error_msg", errorMsg);
                }
            }
        }
    }
}
