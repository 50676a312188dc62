/*
 * Makes each selected partner the default for its mokaapi key. Every stored partner with the same
 * key is first saved with default false, and then the selected partners are saved with default
 * true. Only default and mokaapi are loaded, since these are the only fields read or changed.
 */
package kd.tsc.tsrsc.opplugin.web.partnertenant;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsrsc.business.domain.partner.service.IPartnerDomainService;
import kd.tsc.tsrsc.opplugin.validator.partnertenant.SetDefaultValidator;

/**
 * 设置为默认配置
 **/
public final class PartnerSetDefaultOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs evt) {
        List<String> fieldKeys = evt.getFieldKeys();
        fieldKeys.add("default");
        fieldKeys.add("mokaapi");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        args.addValidator(new SetDefaultValidator());
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities) {
            dynamicObject.set("default", true);
            // Runs after the flag is set, but on separately loaded copies, which may include this
            // partner itself; the save below then writes true back for it.
            updateOtherDefault(dynamicObject);
        }
        SaveServiceHelper.save(dataEntities);
    }

    private void updateOtherDefault(DynamicObject dynamicObject) {
        String mokaKey = dynamicObject.getString("mokaapi");
        // Matches on the exact mokaapi value; an empty result skips the save.
        DynamicObject[] dys = IPartnerDomainService.getInstance().load("id,default", new QFilter[]{new QFilter("mokaapi", "=", mokaKey)});
        if (HRArrayUtils.isNotEmpty(dys)) {
            for (DynamicObject dy : dys) {
                dy.set("default", false);
            }
            SaveServiceHelper.save(dys);
        }
    }
}
