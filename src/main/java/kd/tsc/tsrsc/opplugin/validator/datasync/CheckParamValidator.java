/*
 * Checks that each record being synchronized points to an ecosystem tenant that exists and is
 * enabled, and adds a fatal error to the record otherwise. One service helper over the partner
 * tenant entity is built once and reused for every record's lookup. The same message is used
 * whether the tenant number is blank or no tenant matches.
 */
package kd.tsc.tsrsc.opplugin.validator.datasync;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsrsc.common.constants.induction.InductionConstants;

/**
 * @Description 入职协同-候选人同步校验器
 */
public class CheckParamValidator extends HRDataBaseValidator implements HRBaseConstants, InductionConstants {

    @Override
    public void validate() {
        super.validate();
        // 1. 获取单据数据
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 2、获取生态租户服务
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("tsrsc_partnertenant");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            String error = ResManager.loadKDString("候选人没有匹配到生态租户", "ERRORCODE_0006", "tsc-tsrsc-webapi");
            // The number is read through the partnertenant reference, and an empty value is
            // handled the same way as an unmatched tenant.
            String partnerTenant = dataEntity.getDataEntity().getString("partnertenant.number");
            // 2.1 判断生态租户标识是否为空
            if (HRStringUtils.isEmpty(partnerTenant)) {
                this.addFatalErrorMessage(dataEntity, error);
            } else {
                // 2.2 根据租户标识查询生态租户
                DynamicObject[] partnerTenants = serviceHelper.load("number,name,processid,linkconfig", new QFilter[]{new QFilter("number", "=",
                        partnerTenant), new QFilter("enable", "=", "1")});
                // 2.3 判断生态租户不存在或未启用
                if (partnerTenants == null || partnerTenants.length == 0) {
                    // The query also requires enable to equal 1, so a tenant whose number matches
                    // but is not enabled fails exactly like one that does not exist.
                    this.addFatalErrorMessage(dataEntity, error);
                }
            }
        }
    }
}
