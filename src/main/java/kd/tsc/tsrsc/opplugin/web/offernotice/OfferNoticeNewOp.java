/*
 * Prepares the new-notice operation of the application file list by loading every field of the
 * bill entity and registering OfferNoticeNewValidator; no data is changed here.
 */
package kd.tsc.tsrsc.opplugin.web.offernotice;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsrsc.opplugin.validator.offernotice.OfferNoticeNewValidator;

/**
 * 新建录用通知
 */
public final class OfferNoticeNewOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().addAll(this.billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs eventArgs) {
        eventArgs.addValidator(new OfferNoticeNewValidator());
    }
}
