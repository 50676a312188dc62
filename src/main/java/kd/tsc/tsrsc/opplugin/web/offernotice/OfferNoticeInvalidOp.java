/*
 * Invalidates offer notices from the notice itself. OfferNoticeInvalidValidator checks the
 * status first; inside the transaction each notice gets status L and the invalid date, which the
 * operation stores, and the same date goes to its offer letter link.
 */
package kd.tsc.tsrsc.opplugin.web.offernotice;

import java.util.Arrays;
import java.util.Date;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.tsc.tsrsc.business.application.service.IOfferLetterApplicationService;
import kd.tsc.tsrsc.opplugin.validator.offernotice.OfferNoticeInvalidValidator;

/**
 * 录用通知失效
 */
public final class OfferNoticeInvalidOp extends HRCoreBaseBillOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().addAll(this.billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs eventArgs) {
        eventArgs.addValidator(new OfferNoticeInvalidValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        Arrays.stream(args.getDataEntities()).forEach(offerNotice -> {
            Date invaliddate = new Date();
            offerNotice.set("noticeinvaliddate", invaliddate);
            offerNotice.set("billstatus", "L");
            IOfferLetterApplicationService.getInstance().getOfferLetterLinkCustomParam(offerNotice.getLong("id"), invaliddate);
        });
    }
}
