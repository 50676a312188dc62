/*
 * Handles the reply to an offer notice from the notice itself. It only loads all bill fields and
 * registers the reply validator, with no further transaction logic.
 */
package kd.tsc.tsrsc.opplugin.web.offernotice;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.tsc.tsrsc.opplugin.validator.offernotice.OfferNoticeReplyValidator;

/**
 * 录用通知答复
 */
public final class OfferNoticeReplyOp extends HRCoreBaseBillOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().addAll(this.billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs eventArgs) {
        eventArgs.addValidator(new OfferNoticeReplyValidator());
    }
}
