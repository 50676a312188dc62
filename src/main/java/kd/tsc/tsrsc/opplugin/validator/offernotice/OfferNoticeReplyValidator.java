/*
 * Permits a reply only while the application file's latest offer notice is in status I. The file
 * id comes from the record's appfile.id. Querying latest notices of that file in any other status
 * returns rows, and any row triggers a fatal error.
 */
package kd.tsc.tsrsc.opplugin.validator.offernotice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsrsc.business.application.service.IOfferNoticeApplicationService;

public class OfferNoticeReplyValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            long appfileId = dynamicObject.getLong("appfile.id");
            DynamicObject[] latestNotices = IOfferNoticeApplicationService.getInstance().
                    query("id,billstatus,billno", new QFilter[]{new QFilter("appfile", "=", appfileId),
                            new QFilter("islatest", "=", "1"), new QFilter("billstatus",
                            "!=", "I")});
            if (HRArrayUtils.isNotEmpty(latestNotices)) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("请选择状态为“已发送”的录用通知单进行回复。",
                        "OfferNoticeReplyValidator_0", "tsc-tsrsc-opplugin"));
            }
        }
    }
}
