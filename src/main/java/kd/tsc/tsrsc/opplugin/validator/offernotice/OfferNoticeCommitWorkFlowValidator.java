/*
 * Blocks submission of an offer notice when no workflow would handle it. For each record it first
 * checks that any process definition exists for the tsrsc_offernotice entity. It then checks that
 * at least one enabled process matches the record for the submit operation. Failing either check
 * adds a fatal error asking an administrator to configure one.
 */
package kd.tsc.tsrsc.opplugin.validator.offernotice;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class OfferNoticeCommitWorkFlowValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            validateWorkFlow(dataEntity);
        }
    }

    private void validateWorkFlow(ExtendedDataEntity dataEntity) {
        // The entity-level check short-circuits the condition, so the per-record process lookup
        // runs only when a definition exists.
        if (!WorkflowServiceHelper.existProcDefByEntityNumber("tsrsc_offernotice")
                || HRCollUtil.isEmpty(WorkflowServiceHelper.getEnabledProcesses(dataEntity.getDataEntity(),
                "submit"))) {

            addFatalErrorMessage(dataEntity, ResManager.loadKDString("未匹配到工作流，请联系管理员配置。",
                    "OfferNoticeCommitWorkFlowValidator_0",
                    "tsc-tsrsc-opplugin"));

        }
    }
}
