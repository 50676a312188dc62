/*
 * Blocks the send operation when the candidate application linked to a notice has any latest offer
 * notice whose billstatus is outside C, H and I. The query covers every latest notice on that
 * appfile, not only the entity being sent. So one blocking notice fails the send for every entity
 * sharing that appfile. At most one fatal message is added per entity, however many rows match.
 */
package kd.tsc.tsrsc.opplugin.validator.offernotice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsrsc.business.application.service.IOfferNoticeApplicationService;

public class OfferNoticeSendValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            long appfileId = dynamicObject.getLong("appfile.id");
            DynamicObject[] latestNotices = IOfferNoticeApplicationService.getInstance().query("id,billstatus,billno", new QFilter[]{new QFilter("appfile", "=", appfileId), new QFilter("islatest", "=", "1"), new QFilter("billstatus", "not in", new String[]{"C","H","I"})});
            if (HRArrayUtils.isNotEmpty(latestNotices)) {
               this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("请选择状态为“审批通过/免审批/已发送”的录用通知单进行发送。",
                        "OfferNoticeSendValidator_0",
                        "tsc-tsrsc-opplugin"));
            }
        }

    }
}
