/*
 * At the start of the transaction, sets applstatus to "3" on every record in the operation, after
 * requesting that all fields be loaded. A null or empty batch leaves everything unchanged.
 */
package kd.tsc.tsrsc.opplugin.web.appfile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * 申请结束
 */
public final class AppFileEndApplyOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        for (DynamicObject dataEntity : dataEntities) {
            // The value is set unconditionally, overwriting whatever status each record had
            // before.
            dataEntity.set("applstatus", "3");
        }
    }

}
