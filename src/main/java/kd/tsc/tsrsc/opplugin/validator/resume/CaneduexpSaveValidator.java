/*
 * Checks each education record being saved and adds a fatal error when its admission date falls
 * after its graduation date. A record with either date missing is skipped. Equal dates pass,
 * because only a strictly later admission date fails.
 */
package kd.tsc.tsrsc.opplugin.validator.resume;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 教育经历保存Validator
 *
 */
public class CaneduexpSaveValidator extends HRDataBaseValidator {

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
            if (data.getDate("admissiondate") != null && data.getDate("gradutiondate") != null &&
                    data.getDate("admissiondate").after(data.getDate("gradutiondate"))) {
                addFatalErrorMessage(entity, ResManager.loadKDString("毕业日期不能早于入学日期。", "CaneduexpSaveValidator_0",
                        "tsc-tsrsc-opplugin"));
            }
        }
    }
}
