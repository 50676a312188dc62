/*
 * Runs after induction bills are deleted and, for each bill's application file, marks the most
 * recently created remaining induction as the latest one. The application file and the bill's
 * status flags are loaded beforehand so the file id can be read from the deleted entity.
 */
package kd.tsc.tsrsc.opplugin.web.induction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsrbd.common.util.Lists;
import kd.tsc.tsrsc.business.domain.induction.service.IinductionDomainService;
import kd.tsc.tsrsc.common.constants.induction.InductionConstants;

public final class DeleteInductionOp extends HRDataBaseOp implements HRBaseConstants, InductionConstants {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().addAll(Lists.newArrayList("appfile", "billstatus", "islatest"));
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        // Each deleted bill is handled on its own, so two bills on the same file query and save
        // that file's newest induction twice.
        for (DynamicObject dataEntity : e.getDataEntities()) {
            Long appFileId = dataEntity.getLong("appfile.id");
            // 查询该申请评估单是否存在入职档案
            // 如果存在也取最大创建时间那条为最新
            DynamicObject[] inductionObjs = IinductionDomainService.getInstance().query("islatest", new QFilter[]{
                    new QFilter("appfile", "=", appFileId)
            }, "createtime desc");
            // When no induction is left for the file, nothing is marked.
            if (HRArrayUtils.isNotEmpty(inductionObjs)) {
                inductionObjs[0].set("islatest", '1');
                IinductionDomainService.getInstance().save(inductionObjs[0]);
            }
        }
    }
}
