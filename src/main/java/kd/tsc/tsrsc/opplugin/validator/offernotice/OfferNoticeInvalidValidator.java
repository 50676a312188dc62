/*
 * Allows the invalidate operation only for offer notices whose billstatus is C, H, I, J or K. Any
 * other status adds a fatal error. The status is read from the record being validated, with no
 * reload from storage.
 */
package kd.tsc.tsrsc.opplugin.validator.offernotice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsrbd.common.util.StringUtil;

public class OfferNoticeInvalidValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            String billStatus = dynamicObject.getString("billstatus");
            if (!StringUtil.anyMatchStr(billStatus, new String[]{"C", "H", "I", "J", "K"})) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("请选择状态为“免审批/审批通过/已发送/已接受/已拒绝“的录用通知单进行失效操作。",
                        "OfferNoticeInvalidValidator_0", "tsc-tsrsc-opplugin"));
            }
        }
    }
}
