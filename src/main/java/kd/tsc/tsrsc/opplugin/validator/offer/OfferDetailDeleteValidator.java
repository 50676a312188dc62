/*
 * Blocks deletion, from the offer form, of records whose appfile has no offers or whose latest
 * offer is past the draft stage. Unlike the list-side check, the key is each record's appfile.id.
 * All offers for the batch's appfiles come from one in query grouped by appfile. A per-record
 * query then checks the latest offers.
 */
package kd.tsc.tsrsc.opplugin.validator.offer;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsrsc.business.application.service.IOfferApplicationService;

/**
 * @description:录用申请单界面删除校验
 */
public class OfferDetailDeleteValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        // Records that share an appfile add that key twice; the in query returns each matching
        // offer once.
        List<Long> appfileIds = Arrays.stream(getDataEntities()).map(o -> o.getDataEntity().getLong("appfile.id")).collect(Collectors.toList());
        DynamicObject[] existOffers =
                IOfferApplicationService.getInstance().query("id,billstatus,appfile",
                        new QFilter[] {new QFilter("appfile", "in", appfileIds)});
        Map<Long, List<DynamicObject>> existOfferMap=Arrays.stream(existOffers).collect(Collectors.groupingBy(o -> o.getLong("appfile.id")));
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            long appfileId = dynamicObject.getLong("appfile.id");
            // Several records with the same appfile read the same group, so they all pass or all
            // fail this existence check.
            List<DynamicObject> existOfferDys = existOfferMap.get(appfileId);
            if (CollectionUtils.isEmpty(existOfferDys)) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("录用申请单数据不存在。","OfferDeleteValidator_1","tsc-tsrsc-opplugin"));
            }
            // This runs even when the existence check above failed, so a record may collect both
            // errors.
            DynamicObject[] offers =
                    IOfferApplicationService.getInstance().query("id,billstatus",
                            new QFilter[] {new QFilter("appfile", "=",  appfileId),
                                    new QFilter("islatest","=", "1"),   new QFilter("billstatus","!=","A")});
            // A latest offer in any status other than A, for example G, blocks deletion.
            if(HRArrayUtils.isNotEmpty(offers)){
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("请选择状态为“暂存”的录用申请单进行删除。","OfferDeleteValidator_0","tsc-tsrsc-opplugin"));
            }
        }
    }
}
