/*
 * Deletes the draft offers linked to each entity being deleted, then marks the newest remaining
 * offer for that record as latest. OfferDeleteValidator runs first, and all fields are loaded so
 * full data is available. Each entity's id is used as the appfile value in the offer query. Offer
 * deletion runs as a nested local delete operation that skips permission checks, and its first
 * error aborts the outer operation.
 */
package kd.tsc.tsrsc.opplugin.web.offer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsrsc.business.application.service.IOfferApplicationService;
import kd.tsc.tsrsc.opplugin.validator.offer.OfferDeleteValidator;

/**
 * 录用申请单-删除-后处理逻辑
 */
public final class OfferDeleteOp extends HRDataBaseOp {
    /**
     * Accumulates the ids of every offer sent to the nested delete, in entity order, across the
     * whole batch.
     */
    private final List<Long> deletedOfferIds = new ArrayList<>();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds every field key of the bill entity, so no property is missing when the validator
        // and the delete logic read them.
        e.getFieldKeys().addAll(this.billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs eventArgs) {
        eventArgs.addValidator(new OfferDeleteValidator());
    }

    /**
     * 删除录用申请单
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        Arrays.stream(dataEntities).forEach(dynamicObject -> {
            // The entity's own id serves as the appfile key for the offer query.
            long appfileId = dynamicObject.getLong("id");
            // 删除录用申请单
            deleteOffer(appfileId);
        });
    }


    /**
     * 删除录用申请单
     *
     * @param appfileId 关联的appfile id
     */
    private void deleteOffer(long appfileId) {
        // Only offers for this appfile that are flagged islatest and have billstatus A are
        // deleted; if none match, nothing else happens, including no islatest reset.
        DynamicObject[] offers =
                IOfferApplicationService.getInstance().query("id,billstatus",
                        new QFilter[]{new QFilter("appfile", "=", appfileId)
                                , new QFilter("islatest", "=", "1")
                                , new QFilter("billstatus", "=", "A")});
        if (HRArrayUtils.isNotEmpty(offers)) {
            long[] offerIds = Arrays.stream(offers).mapToLong(offer -> offer.getLong("id")).toArray();
            for (long id : offerIds) {
                deletedOfferIds.add(id);
            }

            OperationServiceImpl operationService = new OperationServiceImpl();
            OperateOption operateOption = OperateOption.create();
            // 不走权限
            operateOption.setVariableValue("ishasright", Boolean.TRUE.toString());
            // Runs delete on tsrsc_offer in the current call, passing the matched ids as an Object
            // array.
            OperationResult result = operationService
                    .localInvokeOperation("delete", "tsrsc_offer"
                            , Arrays.stream(offers).map(offer -> offer.getLong("id")).toArray()
                            , operateOption);

            if (result.isSuccess()) {
                // 修改最新一条录用申请单islatest为True
                DynamicObject[] offerDyArr = IOfferApplicationService.getInstance().query("id,billstatus,islatest,appfile"
                        , new QFilter[]{new QFilter("appfile", "=", appfileId)}, "createtime desc");

                if (HRArrayUtils.isNotEmpty(offerDyArr)) {
                    DynamicObject offerDy = offerDyArr[0];
                    offerDy.set("islatest", Boolean.TRUE);
                    IOfferApplicationService.getInstance().save(new DynamicObject[]{offerDy});

                    IOfferApplicationService.getInstance().updateIslatest(new DynamicObject[]{offerDy});
                }

                return;
            } else if (result.getAllErrorOrValidateInfo() != null && result.getAllErrorOrValidateInfo().size() > 0) {
                throw new KDBizException(new ErrorCode("beginOperationTransaction", result.getAllErrorOrValidateInfo().get(0).getMessage()));
            }
        }
    }

}
