/*
 * Restores the islatest flag on the newest remaining offer of each deleted detail record's
 * appfile. OfferDetailDeleteValidator checks the delete first, and all fields are loaded so
 * appfile.id can be read. The work runs in endOperationTransaction, so the query runs after the
 * deletion.
 */
package kd.tsc.tsrsc.opplugin.web.offer;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsrsc.business.application.service.IOfferApplicationService;
import kd.tsc.tsrsc.opplugin.validator.offer.OfferDetailDeleteValidator;

/**
 * 录用申请单明细-删除-后处理逻辑
 */
public final class OfferDetailDeleteOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().addAll(this.billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs eventArgs) {
        eventArgs.addValidator(new OfferDetailDeleteValidator());
    }

    /**
     * 更新islatest字段
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);

        DynamicObject[] dataEntities = args.getDataEntities();
        Arrays.stream(dataEntities).forEach(dynamicObject -> {
            long appfileId = dynamicObject.getLong("appfile.id");
            // 修改最新一条录用申请单islatest为True
            DynamicObject[] offerDyArr = IOfferApplicationService.getInstance().query("id,billstatus,islatest,appfile"
                    , new QFilter[]{new QFilter("appfile", "=", appfileId)}, "createtime desc");

            // If the appfile has no offers, nothing is updated; otherwise the first row by
            // createtime desc is flagged, saved, and passed to updateIslatest.
            if (HRArrayUtils.isNotEmpty(offerDyArr)) {
                DynamicObject offerDy = offerDyArr[0];
                offerDy.set("islatest", Boolean.TRUE);
                IOfferApplicationService.getInstance().save(new DynamicObject[]{offerDy});

                IOfferApplicationService.getInstance().updateIslatest(new DynamicObject[]{offerDy});
            }
        });
    }

}
