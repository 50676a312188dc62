/*
 * Checks the latest offer notice for each selected application file. If that notice's bill status
 * is one of the in-process values, it writes a localized message naming the notice's bill number
 * into the option's user_error_msg variable as plain text. No error is attached to the entity, so
 * the record is not failed here.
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
import kd.tsc.tsrsc.business.domain.offernotice.service.IOfferNoticeDomainService;
import kd.tsc.tsrsc.common.constants.induction.InductionConstants;

/**
 * 发起入职前校验候选人录用通知流程
 */
public class OfferNoticeCheckStatusValidator extends HRDataBaseValidator implements HRBaseConstants, InductionConstants {

    @Override
    public void validate() {
        super.validate();
        OperateOption option = this.getOption();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // The entity id is the application file id, matched against the notice's appfile field
            // and limited to the latest version. When no notice matches, nothing is recorded.
            Long appFileId = dataEntity.getDataEntity().getLong("id");
            DynamicObject offerNoticeObj = IOfferNoticeDomainService.getInstance().queryOne(
                    "billstatus,billno",
                    new QFilter[]{new QFilter("appfile", "=", appFileId),
                            new QFilter("islatest", "=", "1")});
            if (!HRObjectUtils.isEmpty(offerNoticeObj)) {
                String billno = offerNoticeObj.getString("billno");
                String offerNoticeStatus = offerNoticeObj.getString("billstatus");
                // Only these four statuses produce a message. The statuses that
                // OfferConfirmNoticeCheckStatusValidator prompts on are not in this list, so they
                // pass here.
                if (StringUtil.anyMatchStr(offerNoticeStatus,
                        new String[]{"A",
                                "B",
                                "G",
                                "D"})) {
                    String errorMsg = ResManager.loadKDString("候选人当前有流程中的录用通知单（编号：{0}），请等待单据状态流转为“审批通过/审批不通过/免审批/已废弃/已失效”后，再发起入职协同申请。",
                            "OfferNoticeCheckStatusValidator_0", "tsc-tsrsc-opplugin", new Object[]{billno});
                    // A later matching record replaces the message written for an earlier one.
                    option.setVariableValue("user_error_msg", errorMsg);
                }
            }
        }
    }

}
