/*
 * Blocks the save of a record when another record, loaded through the partner domain service,
 * already points at the same linkconfig. Each link configuration can therefore belong to at most
 * one record. Every offending record in the batch gets its own fatal error.
 */
package kd.tsc.tsrsc.opplugin.validator.partnertenant;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsrsc.business.domain.partner.service.IPartnerDomainService;

public class TenantSaveValidator extends HRDataBaseValidator {

	/**
	 * The validation method
	 */
	@Override
	public void validate() {
		super.validate();
		ExtendedDataEntity[] dataEntities = getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
		    DynamicObject dynamicObject = dataEntity.getDataEntity();
            Long linkConfigId = dynamicObject.getLong("linkconfig.id");
            // The id filter excludes the record itself, so re-saving an existing record does not
            // match its own row. Only the id field is loaded, because the check needs nothing
            // beyond whether any other match exists.
            DynamicObject[] dys = IPartnerDomainService.getInstance().load("id",
                    new QFilter[]{new QFilter("linkconfig", "=", linkConfigId),
                            new QFilter("id", "!=", dynamicObject.getLong("id"))});
            if (!HRArrayUtils.isEmpty(dys)) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("已存在“集成服务连接配置”相同的生态租户，请调整配置。", "SetDefaultValidator_1", "tsc-tsrbd-opplugin"));
            }
		}
	}
}
