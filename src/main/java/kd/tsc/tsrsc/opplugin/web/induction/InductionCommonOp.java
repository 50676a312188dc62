/*
 * Operation plugin for induction bills that loads extra fields, adds a position and job validator,
 * and adjusts bills around the operation transaction. Before the transaction it sets the status
 * for submit-effect and writes an organization-level approval parameter on submit or
 * submit-effect. After the transaction it marks only the operated bill as latest among all
 * induction records of its application file, and copies the bill status into that record.
 */
package kd.tsc.tsrsc.opplugin.web.induction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsrbd.common.util.AppConfigUtil;
import kd.tsc.tsrbd.common.util.Lists;
import kd.tsc.tsrbd.common.util.StringUtil;
import kd.tsc.tsrsc.business.domain.induction.service.IinductionDomainService;
import kd.tsc.tsrsc.common.constants.induction.InductionConstants;
import kd.tsc.tsrsc.common.emnus.InductionStatusEnum;
import kd.tsc.tsrsc.opplugin.validator.offer.PositionAndJobValidator;

/**
 * @Description 入职操作插件-通用入职操作
 */
public final class InductionCommonOp extends HRDataBaseOp implements HRBaseConstants, InductionConstants {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These fields must be loaded because the transaction handlers below read appfile, org and
        // billstatus and write billstatus and approvecontent.
        e.getFieldKeys().addAll(Lists.newArrayList("appfile", "position", "billstatus", "job", "approvecontent", "org"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PositionAndJobValidator());
    }

    /**
     * 提交生效时设置单据状态，提交及提交生效时写入审批内容参数
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // submiteffect matches both checks, so it gets the NOCHECK status and also the
            // approval content.
            if ("submiteffect".equals(operationKey)) {
                // 提交生效，把单据状态设置为 NOCHECK
                dataEntity.set("billstatus", InductionStatusEnum.NOCHECK.getValue());
            }
            if (StringUtil.anyMatchStr(operationKey, "submit", "submiteffect")) {
                // 按组织读取 coopvis 参数写入审批内容
                Long orgId = dataEntity.getLong("org.id");
                // coopvis is read for each bill's own organization, so bills from different
                // organizations in one batch can get different content.
                String coopvisParam = (String) AppConfigUtil.getTsrscAppParam("coopvis", orgId);
                dataEntity.set("approvecontent", coopvisParam);
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            Long appFileId = dataEntity.getLong("appfile.id");
            // Reloads every induction record of the same application file, with only islatest and
            // inductionstatus.
            DynamicObject[] inductionObjs = IinductionDomainService.getInstance().query("islatest,inductionstatus"
                    , new QFilter[]{new QFilter("appfile", "=", appFileId)});
            for (DynamicObject inductionObj : inductionObjs) {
                Long id = dataEntity.getLong("id");
                Long allId = inductionObj.getLong("id");
                // Example: records 10, 11 and 12 for one application file, while bill 11 is
                // operated, give 11 islatest '1' and its billstatus as inductionstatus, and give
                // 10 and 12 islatest '0'.
                char isLatest = id.equals(allId) ? '1' : '0';
                inductionObj.set("islatest", isLatest);
                if (id.equals(allId)) {
                    inductionObj.set("inductionstatus", dataEntity.getString("billstatus"));
                }
            }
            // Saved once per bill, after all records of its application file have been updated.
            IinductionDomainService.getInstance().save(inductionObjs);
        }
    }
}
