/*
 * Blocks deletion of records whose offer data cannot be found or whose latest offer is past the
 * draft stage. Each record's own id is used as the appfile key. One batch query loads all offers
 * for those keys and groups them by appfile. A second query per record then looks for a latest
 * offer whose billstatus is not A.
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
 * @description:单条删除校验
 */
public class OfferDeleteValidator  extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        // Collecting the keys first lets existence be checked with one in query instead of one
        // query per record.
        List<Long> appfileIds = Arrays.stream(getDataEntities()).map(o -> o.getDataEntity().getLong("id")).collect(Collectors.toList());
        DynamicObject[] existOffers =
                IOfferApplicationService.getInstance().query("id,billstatus,appfile",
                        new QFilter[] {new QFilter("appfile", "in", appfileIds)});
        // Grouping by appfile.id lets each record look up its offers by its own id.
        Map<Long, List<DynamicObject>> existOfferMap=Arrays.stream(existOffers).collect(Collectors.groupingBy(o -> o.getLong("appfile.id")));
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            long appfileId = dynamicObject.getLong("id");
            List<DynamicObject> existOfferDys = existOfferMap.get(appfileId);
            // There is no continue, so a record without offers still runs the status query below
            // and can collect both messages.
            if (CollectionUtils.isEmpty(existOfferDys)) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("录用申请单数据不存在。","OfferDeleteValidator_1","tsc-tsrsc-opplugin"));
            }
            DynamicObject[] offers =
                    IOfferApplicationService.getInstance().query("id,billstatus",
                            new QFilter[] {new QFilter("appfile", "=",  appfileId),
                                    new QFilter("islatest","=", "1"),   new QFilter("billstatus","!=","A")});
            // Any match fails the record; for example, one latest offer with status B blocks
            // deletion. Records whose latest offers are all A pass.
            if(HRArrayUtils.isNotEmpty(offers)){
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("请选择状态为“暂存”的录用申请单进行删除。","OfferDeleteValidator_0","tsc-tsrsc-opplugin"));
            }
        }
    }
}
