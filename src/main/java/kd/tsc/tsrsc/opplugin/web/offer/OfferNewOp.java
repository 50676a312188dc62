/*
 * Prepares the new-offer operation by loading every field of the bill entity and registering
 * OfferNewValidator; no data is changed here.
 */
package kd.tsc.tsrsc.opplugin.web.offer;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsrsc.opplugin.validator.offer.OfferNewValidator;

/**
 * 新建
 */
public final class OfferNewOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().addAll(this.billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs eventArgs) {
        eventArgs.addValidator(new OfferNewValidator());
    }


}
