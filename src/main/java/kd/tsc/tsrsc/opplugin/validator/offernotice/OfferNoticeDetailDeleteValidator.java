/*
 * Runs the same two-stage delete check as the offer notice delete validator, but each record names
 * its application file through appfile.id instead of its own id. A batch in-query finds which
 * files have any offer notice at all. A per-record query then rejects any file whose latest notice
 * is outside status A.
 */
package kd.tsc.tsrsc.opplugin.validator.offernotice;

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
import kd.tsc.tsrsc.business.application.service.IOfferNoticeApplicationService;

public class OfferNoticeDetailDeleteValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        // Ids are gathered first so that existence is settled with one in-query instead of one
        // query per record.
        List<Long> appfileIds = Arrays.stream(getDataEntities()).map(o -> o.getDataEntity()
                .getLong("appfile.id"))
                .collect(Collectors.toList());
        DynamicObject[] existNotices = IOfferNoticeApplicationService.getInstance().
                query("id,billstatus,appfile", new QFilter[]{new QFilter("appfile", "in", appfileIds)});
        // Files without notices have no map key, so the later get returns null and is reported as
        // not found.
        Map<Long, List<DynamicObject>> existNoticeMap = Arrays.stream(existNotices).collect(Collectors
                .groupingBy(o -> o.getLong("appfile.id")));
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            long appfileId = dynamicObject.getLong("appfile.id");
            List<DynamicObject> existNoticeDys = existNoticeMap.get(appfileId);
            // The record is not skipped after this error, so the status query below still runs for
            // it.
            if (CollectionUtils.isEmpty(existNoticeDys)) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("录用通知单数据不存在。",
                        "OfferNoticeDeleteValidator_1", "tsc-tsrsc-opplugin"));
            }

            // A status-A latest notice, or no latest notice at all, yields an empty array and
            // passes.
            DynamicObject[] latestNotices = IOfferNoticeApplicationService.getInstance().
                    query("id,billstatus", new QFilter[]{new QFilter("appfile", "=", appfileId),
                            new QFilter("islatest", "=", "1"), new QFilter("billstatus",
                            "!=", "A")});
            if (HRArrayUtils.isNotEmpty(latestNotices)) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("请选择状态为“暂存”的录用通知单进行删除。",
                        "OfferNoticeDeleteValidator_0", "tsc-tsrsc-opplugin"));
            }
        }
    }
}
