/*
 * Blocks an accept operation when the offer notice it points to is no longer in status I. Each
 * record carries a noticeId, and the notice is reloaded through the offer-notice service, so the
 * check uses the stored status rather than the record's own copy.
 */
package kd.tsc.tsrsc.opplugin.validator.offernotice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsrsc.business.application.service.IOfferNoticeApplicationService;

public class OfferNoticeAcceptValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            long noticeId = dynamicObject.getLong("noticeId");
            DynamicObject offerNoticeDy = IOfferNoticeApplicationService.getInstance().load(noticeId);
            if (offerNoticeDy != null) {
                String billStatus = offerNoticeDy.getString("billstatus");
                if (!billStatus.equals("I")) {
                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("操作失败，请刷新页面后重试或联系HR？", "OfferNoticeAcceptValidator_0", "tsc-tsrsc-opplugin"));
                }
            }
        }
    }
}
