/*
 * Stops a set-default operation for any selected record whose default flag is already true. Each
 * such record gets its own fatal error, so the framework blocks the operation for it. Records that
 * are not yet default pass with no message.
 */
package kd.tsc.tsrsc.opplugin.validator.partnertenant;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class SetDefaultValidator extends HRDataBaseValidator {

    /**
     * The validation method
     */
    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            boolean isDefault = dynamicObject.getBoolean("default");
            if (isDefault) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("所选数据已为默认模板，无需再设置默认。", "PartnerSetDefault_0", "tsc-tsrsc-opplugin"));
            }
        }
    }
}
