/*
 * Partner save operation that loads linkconfig in addition to the requested fields and adds
 * TenantSaveValidator after the base validators.
 */
package kd.tsc.tsrsc.opplugin.web.partnertenant;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsrsc.opplugin.validator.partnertenant.TenantSaveValidator;

/**
 * 合作伙伴-保存
 *
 */
public final class PartnerSaveOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs evt) {
        List<String> fieldKeys = evt.getFieldKeys();
        // Adds linkconfig to the field list, so it is loaded with each partner record during the
        // save.
        fieldKeys.add("linkconfig");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new TenantSaveValidator());
    }
}
