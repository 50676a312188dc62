/*
 * Asks the framework to load every field of the bill entity before the operation runs. Its
 * transaction-start and return hooks only call the base implementations, so they add no behaviour
 * of their own.
 */
package kd.tsc.tsrsc.opplugin.web.appfile;

import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * 简历分析Op
 *
 */
public final class AppFileResumeAnalysisOp extends HRDataBaseOp {
    private static final Log logger = LogFactory.getLog(AppFileResumeAnalysisOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().addAll(billEntityType.getAllFields().keySet());
    }

    /**
     * 开始操作事务时
     *
     * @param args 参数
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
    }

    /**
     * 返回操作结果时
     *
     * @param args 参数
     */
    @Override
    public void onReturnOperation(ReturnOperationArgs args) {
        super.onReturnOperation(args);
    }
}
