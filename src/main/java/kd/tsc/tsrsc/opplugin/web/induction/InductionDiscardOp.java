/*
 * Abandon operation for induction bills: before the transaction, each bill's id serves as the
 * workflow business key, and any running process under that key is abandoned.
 */
package kd.tsc.tsrsc.opplugin.web.induction;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * <p>入职管理-放弃-op</p>
 */
public final class InductionDiscardOp extends HRDataBaseOp {
	private static final Log LOG = LogFactory.getLog(InductionDiscardOp.class);

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs args) {
		super.beginOperationTransaction(args);
		DynamicObject[] dataEntities = args.getDataEntities();
		// With no bills there is nothing to abandon, so no workflow calls are made.
		if (HRArrayUtils.isEmpty(dataEntities)) {
			return;
		}
		terminateRunningWorkflow(dataEntities);
	}

	/**
	 * 终止正在运行的入职流程
	 *
	 * @param dataEntities 待放弃的入职单数据
	 */
	private void terminateRunningWorkflow(DynamicObject[] dataEntities) {
		Arrays.stream(dataEntities).forEach(dataEntity -> {
			String businessKey = dataEntity.getString("id");
			// A failure for one bill is logged and does not stop the remaining bills or the
			// abandon operation itself.
			try {
				// Only bills with a process currently running are abandoned; the others are left
				// as they are.
				if (WorkflowServiceHelper.inProcess(businessKey)) {
					WorkflowServiceHelper.abandonByBusienssKey(businessKey);
					LOG.info("terminateRunningWorkflow success, businessKey:{}", businessKey);
				}
			} catch (Exception e) {
				LOG.error("terminateRunningWorkflow failed, businessKey:{}", businessKey, e);
			}
		});
	}
}
