/*
 * Checks each work experience record being saved and adds a fatal error when its start date falls
 * after its end date. A record with either date missing is skipped. A start and end on the same
 * day pass, because only a strictly later start fails.
 */
package kd.tsc.tsrsc.opplugin.validator.resume;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 工作经历保存Validator
 *
 */
public class CanpreworkSaveValidator extends HRDataBaseValidator {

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
            if (data.getDate("startdate") != null && data.getDate("enddate") != null &&
                    data.getDate("startdate").after(data.getDate("enddate"))) {
                addFatalErrorMessage(entity, ResManager.loadKDString("结束日期不能早于开始日期。", "CanpreworkValidator_0",
                        "tsc-tsrsc-opplugin"));
            }
        }
    }
}
