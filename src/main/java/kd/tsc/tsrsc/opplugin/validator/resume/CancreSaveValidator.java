/*
 * Checks each certificate record being saved and adds a fatal error when its issue date falls
 * after its expiration date. A record with either date missing is skipped. Equal dates pass,
 * because only a strictly later issue date fails.
 */
package kd.tsc.tsrsc.opplugin.validator.resume;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 证件与证书保存Validator
 *
 */
public class CancreSaveValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntity = getDataEntities();
        // With an empty batch there is nothing to check, so the method returns before the loop.
        if (dataEntity.length == 0) {
            return;
        }
        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject data = entity.getDataEntity();
            if (data.getDate("issuedate") != null && data.getDate("expirationdate") != null &&
                    data.getDate("issuedate").after(data.getDate("expirationdate"))) {
                addFatalErrorMessage(entity, ResManager.loadKDString("证件有效期不能早于证件签发日期。", "CancreSaveValidator_0",
                        "tsc-tsrsc-opplugin"));
            }
        }
    }
}
