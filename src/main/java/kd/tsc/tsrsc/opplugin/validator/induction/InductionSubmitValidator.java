/*
 * Blocks submission of a record when no workflow can handle it. That happens when no process
 * definition exists for the induction entity, or when no enabled process matches this record's
 * data for the submit operation.
 */
package kd.tsc.tsrsc.opplugin.validator.induction;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsrsc.common.constants.induction.InductionConstants;

/**
 * @Description 入职协同--提交校验器
 */
public class InductionSubmitValidator extends HRDataBaseValidator implements HRBaseConstants, InductionConstants {
    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            validateWorkFlow(dataEntity);
        }
    }

    /**
     * The entity-wide definition check does not depend on the record but runs again for each one.
     * When it fails, it short-circuits the per-record process lookup.
     */
    private void validateWorkFlow(ExtendedDataEntity dataEntity) {
        // 单据是否匹配到工作流
        if (!WorkflowServiceHelper.existProcDefByEntityNumber("tsrsc_induction")
                || HRCollUtil.isEmpty(WorkflowServiceHelper.getEnabledProcesses(dataEntity.getDataEntity(), "submit"))) {
            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("未匹配到工作流，请联系管理员配置。", "InductionSubmitValidator_0", "tsc-tsrsc-opplugin"));
        }
    }
}
