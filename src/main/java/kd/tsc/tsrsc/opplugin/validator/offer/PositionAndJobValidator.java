/*
 * Requires every saved record to reference a position, a job, or both.
 */
package kd.tsc.tsrsc.opplugin.validator.offer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * @description: 岗位和职务校验
 */
public class PositionAndJobValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        for(ExtendedDataEntity dataEntity : this.getDataEntities()){
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObject position = dynamicObject.getDynamicObject("position");
            DynamicObject job = dynamicObject.getDynamicObject("job");
            // The two emptiness tests are combined with AND, so either field alone is enough to
            // pass.
            if(HRObjectUtils.isEmpty(position) && HRObjectUtils.isEmpty(job)){
                // This adds a plain error rather than the fatal error used by the other
                // validators.
                this.addErrorMessage(dataEntity, ResManager.loadKDString("岗位和职务不能同时为空，请至少填写一个。","PositionAndJobValidator_0", "tsc-tsrsc-opplugin"));
            }
        }
    }
}
