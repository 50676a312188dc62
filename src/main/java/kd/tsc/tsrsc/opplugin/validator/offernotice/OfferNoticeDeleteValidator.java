/*
 * Validates deletion where each record's own id is an application file id. One batch query loads
 * every offer notice linked to those files and groups them by file, and a record with no linked
 * notice gets a not-found error. A second query per record then blocks the delete if the file's
 * latest notice has any status other than A.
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

public class OfferNoticeDeleteValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        List<Long> appfileIds = Arrays.stream(getDataEntities()).map(o -> o.getDataEntity().getLong("id"))
                .collect(Collectors.toList());
        DynamicObject[] existNotices = IOfferNoticeApplicationService.getInstance().
                query("id,billstatus,appfile", new QFilter[]{new QFilter("appfile", "in", appfileIds)});
        // groupingBy keys on appfile.id. A file with no notices has no key, so get returns null
        // below, which isEmpty treats like an empty list.
        Map<Long, List<DynamicObject>> existNoticeMap = Arrays.stream(existNotices).collect(Collectors
                .groupingBy(o -> o.getLong("appfile.id")));
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            long appfileId = dynamicObject.getLong("id");
            List<DynamicObject> existNoticeDys = existNoticeMap.get(appfileId);
            // No continue follows this error, so the status query still runs and one record can
            // receive both messages.
            if (CollectionUtils.isEmpty(existNoticeDys)) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("录用通知单数据不存在。",
                        "OfferNoticeDeleteValidator_1", "tsc-tsrsc-opplugin"));
            }

            // Only rows flagged islatest=1 count. One such row in, say, status C makes the array
            // non-empty and blocks the delete.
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
