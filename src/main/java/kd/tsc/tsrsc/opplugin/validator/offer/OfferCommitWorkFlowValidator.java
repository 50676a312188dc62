/*
 * Fails every record with a fatal error unless a workflow process definition exists for the
 * tsrsc_offer entity and at least one enabled process matches that record's submit operation.
 */
package kd.tsc.tsrsc.opplugin.validator.offer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class OfferCommitWorkFlowValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            validateWorkFlow(dataEntity);
        }
    }

    private void validateWorkFlow(ExtendedDataEntity dataEntity) {
        // The second lookup uses the record itself, so records in one batch can pass or fail
        // independently.
        if  (!WorkflowServiceHelper.existProcDefByEntityNumber("tsrsc_offer")
            || HRCollUtil.isEmpty(WorkflowServiceHelper.getEnabledProcesses(dataEntity.getDataEntity(), "submit"))) {
            addFatalErrorMessage(dataEntity, ResManager.loadKDString("未匹配到工作流，请联系管理员配置。","OfferCommitWorkFlowValidator_0","tsc-tsrsc-opplugin"));
        }
    }
}
