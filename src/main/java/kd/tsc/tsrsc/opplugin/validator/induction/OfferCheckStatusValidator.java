/*
 * Looks up the latest offer application for each selected application file. When that offer's bill
 * status is one of the in-process values, it builds a localized message that names the offer's
 * bill number. The message is written only to the operation option's user_error_msg variable. No
 * error is attached to the entity, so this validator alone never fails a record.
 */
package kd.tsc.tsrsc.opplugin.validator.induction;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsrbd.common.util.StringUtil;
import kd.tsc.tsrsc.business.domain.offer.service.IOfferDomainService;
import kd.tsc.tsrsc.common.constants.induction.InductionConstants;

/**
 * 发起入职前校验录用流程
 */
public class OfferCheckStatusValidator extends HRDataBaseValidator implements HRBaseConstants, InductionConstants {

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            OperateOption option = this.getOption();
            // The entity id is treated as the application file id. It is matched against the
            // offer's appfile field, limited to the latest version; if nothing is found, nothing
            // is recorded.
            Long appFileId = dataEntity.getDataEntity().getLong("id");
            DynamicObject offerObj = IOfferDomainService.getInstance().queryOne(
                    "billstatus,billno",
                    new QFilter[]{new QFilter("appfile", "=", appFileId),
                            new QFilter("islatest", "=", "1")});
            if (!HRObjectUtils.isEmpty(offerObj)) {
                String billno = offerObj.getString("billno");
                String offerStatus = offerObj.getString("billstatus");
                // Only these four statuses produce a message. Any other status, and a missing
                // offer, pass silently.
                if (StringUtil.anyMatchStr(offerStatus,
                        new String[]{"A",
                                "B",
                                "G",
                                "D"})) {
                    String errorMsg = ResManager.loadKDString("候选人当前有流程中的录用申请单（编号：{0}），请等待单据状态流转为“审批通过/审批不通过/免审批/已废弃”后，再发起入职协同申请。",
                            "AppFileCheckStatusValidator_0", "tsc-tsrsc-opplugin", new Object[]{billno});
                    // Each matching record overwrites the variable, so with several records only
                    // the last message remains.
                    option.setVariableValue("user_error_msg", errorMsg);
                }
            }
        }
    }

}
