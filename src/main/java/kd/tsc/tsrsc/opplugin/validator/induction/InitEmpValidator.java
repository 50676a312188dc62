/*
 * Checks, for each selected record, whether its latest induction application may start onboarding.
 * It loads that application's status and personnel management org through the induction domain
 * service. It rejects disallowed statuses and a missing org. When the current user has a data rule
 * for the induction form, it re-runs the same query with that rule added to confirm the user can
 * reach the application. Each failure adds a fatal error to the entity and also stores the message
 * in the operation option's user_error_msg variable, so the last failure written is the one left
 * there.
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
import kd.tsc.tsrbd.common.util.StringUtil;
import kd.tsc.tsrsc.business.domain.induction.service.IinductionDomainService;
import kd.tsc.tsrsc.common.constants.induction.InductionConstants;
import kd.tsc.tsrsc.common.emnus.InductionStatusEnum;

/**
 * 发起入职校验器
 * 校验流程有：
 * 1、判断所选入职任务状态
 * 2、校验人事管理组织是否存在
 * 3、判定入职申请数据权限
 */
public class InitEmpValidator extends HRDataBaseValidator implements HRBaseConstants, InductionConstants {

    @Override
    public void validate() {
        // The base HR validation runs before any of the induction checks below.
        super.validate();
        OperateOption option = this.getOption();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String entityKey = this.getEntityKey();
        //入职申请数据权限
        QFilter dataRuleFilter = PermissionServiceHelper.getDataRule(RequestContext.get().getCurrUserId(),
                "tsrsc", "tsrsc_induction", "47150e89000000ac");
        // The data rule filter is fetched once for the current user before the loop and shared by
        // every record. A null result means no rule applies, and the permission check is skipped
        // for all records.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Only the row flagged islatest is considered, so older versions of an application
            // never produce errors.
            QFilter isLastFilter = new QFilter("islatest", "=", '1');
            Long id = dataEntity.getDataEntity().getLong("id");
            QFilter idFilter;
            // On the induction form itself the record id is the application id. From any other
            // entity the id is matched against the application's appfile field, which lets the
            // same validator serve both entry points.
            if ("tsrsc_induction".equals(entityKey)) {
                idFilter = new QFilter("id", "=", id);
            } else {
                idFilter = new QFilter("appfile", "=", id);
            }
            //校验流程是否可发起入职
            DynamicObject inductionObj = IinductionDomainService.getInstance().queryOne(
                    "inductionstatus,perorg",
                    new QFilter[]{idFilter.and(isLastFilter)});
            // If no latest application matches, none of the checks run and the record passes
            // without errors.
            if (!HRObjectUtils.isEmpty(inductionObj)) {
                // The status is tested against a deny list. Any listed value, including the
                // in-progress, success, employed, registered, left and cancelled states, fails the
                // record; statuses outside the list are allowed through.
                String inductionStatus = inductionObj.getString("inductionstatus");
                //入职状态为审批通过/免审批/发起入职失败时可以发起入职
                if (StringUtil.anyMatchStr(inductionStatus,
                        new String[]{"A",
                                "B",
                                "G",
                                "D",
                                "E",
                                "F",
                                InductionStatusEnum.INITEMPING.getValue(),
                                InductionStatusEnum.INITEMPSUC.getValue(),
                                InductionStatusEnum.BEENEMP.getValue(),
                                InductionStatusEnum.BEENREG.getValue(),
                                InductionStatusEnum.LEVELOFFICE.getValue(),
                                InductionStatusEnum.CANCLEEMP.getValue()})) {
                    String errorMsg = ResManager.loadKDString("请选择状态为“审批通过/免审批/发起入职失败”的入职协同申请单进行发起入职。",
                            "InitEmpValidator_0", "tsc-tsrsc-opplugin");
                    option.setVariableValue("user_error_msg", errorMsg);
                    // The checks do not stop at the first failure, so one record can collect
                    // status, org and permission errors in the same pass.
                    this.addFatalErrorMessage(dataEntity, errorMsg);
                }
                //校验人事管理组织是否存在
                DynamicObject peOrg = inductionObj.getDynamicObject("perorg");
                if (HRObjectUtils.isEmpty(peOrg)) {
                    String errorMsg = ResManager.loadKDString("“人事管理组织”不能为空，请联系管理员，检查“组织管理关系策略”配置。",
                            "InitEmpValidator_1", "tsc-tsrsc-opplugin");
                    option.setVariableValue("user_error_msg", errorMsg);
                    this.addFatalErrorMessage(dataEntity, errorMsg);
                }

                //增加入职申请单数据权限判定
                if (dataRuleFilter != null){
                    //过滤数据规则权限
                    DynamicObject existInductionObj = IinductionDomainService.getInstance().queryOne(
                            "inductionstatus,perorg",
                            new QFilter[]{idFilter.and(isLastFilter).and(dataRuleFilter)});
                    // An empty result means the application exists but falls outside the user's
                    // data rule, and this is reported as a missing permission.
                    if (HRObjectUtils.isEmpty(existInductionObj)) {
                        String errorMsg = ResManager.loadKDString("您没有【入职协同申请单】【发起入职】的数据规则权限。",
                                "InitEmpValidator_3", "tsc-tsrsc-opplugin");
                        option.setVariableValue("user_error_msg", errorMsg);
                        this.addFatalErrorMessage(dataEntity, errorMsg);
                    }
                }

            }
        }
    }
}
