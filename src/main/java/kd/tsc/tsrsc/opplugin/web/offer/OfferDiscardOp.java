/*
 * Abandons any running workflow for offers being discarded, inside the operation's transaction.
 * Each entity's id string is the workflow business key, and entities without an active process are
 * left alone.
 */
package kd.tsc.tsrsc.opplugin.web.offer;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;

/**
 * 终止：1、录用取消后，需要终止正在运行的录用审批流
 */
public final class OfferDiscardOp extends HRCoreBaseBillOp {
    private static final Log LOG = LogFactory.getLog(OfferDiscardOp.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        // Empty input skips all workflow calls.
        if (HRArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        this.terminateRunningWorkflow(dataEntities);
    }

    /**
     * 终止正在运行的工作流实例
     *
     * @param dataEntities 录用申请单
     */
    private void terminateRunningWorkflow(DynamicObject[] dataEntities) {
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            String businessKey = dataEntity.getString("id");
            // Failures are logged per entity and not rethrown, so a workflow that cannot be
            // abandoned neither stops the others nor fails the discard.
            try {
                if (WorkflowServiceHelper.inProcess(businessKey)) {
                    WorkflowServiceHelper.abandonByBusienssKey(businessKey);
                    LOG.info("terminateRunningWorkflow success, businessKey:{}", businessKey);
                }
            } catch (final Exception e) {
                LOG.error("terminateRunningWorkflow failed, businessKey:{}", businessKey, e);
            }
        });
    }
}
