/*
 * Recomputes applstatus for each record in the operation from whether any latest Offer, Offer
 * notice or induction record refers to it. One shared filter on appfile and islatest loads all
 * three kinds. Each result set is indexed by appfile.id. Every record is then given "1" or "2"
 * depending on whether its id appears in any index.
 */
package kd.tsc.tsrsc.opplugin.web.appfile;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsrsc.business.application.service.IInductionApplicationService;
import kd.tsc.tsrsc.business.application.service.IOfferApplicationService;
import kd.tsc.tsrsc.business.application.service.IOfferNoticeApplicationService;

/**
 * 根据Offer、Offer通知、入职申请重置候选人申请状态
 *
 */
public final class AppFileResumeOp extends HRDataBaseOp {
    private final IOfferApplicationService offerApplicationService =
            IOfferApplicationService.getInstance();
    private final IOfferNoticeApplicationService iOfferNoticeApplicationService =
            IOfferNoticeApplicationService.getInstance();
    private final IInductionApplicationService iInductionApplicationService =
            IInductionApplicationService.getInstance();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().addAll(billEntityType.getAllFields().keySet());
    }

    /**
     * 开始操作事务时
     *
     * @param args 参数
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);

        DynamicObject[] dataEntities = args.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // 获取当前候选人ID
        List<Long> appfileIds = Arrays.stream(dataEntities).map(data -> data.getLong("id"))
                .collect(Collectors.toList());
        // The same filter object is reused for all three queries, so appfile and islatest must
        // exist on each of the three entities.
        QFilter qFilter = new QFilter("appfile", "in", appfileIds);
        qFilter.and("islatest","=","1");
        // 获取Offer 中的候选人
        DynamicObject[] offerDyns = offerApplicationService.loadDynamicObjectArray(new QFilter[]{qFilter});
        // 获取Offer 通知 中的候选人
        DynamicObject[] offerNoticeDyns = iOfferNoticeApplicationService.loadDynamicObjectArray(new QFilter[]{qFilter});
        // 获取入职申请 中的候选人
        DynamicObject[] inductionDyns = iInductionApplicationService.loadDynamicObjectArray(new QFilter[]{qFilter});

        // When several latest records share one appfile, the merge function keeps the first. Only
        // presence matters here, so which one is kept does not change the result, and duplicates
        // cannot throw.
        Map<Long, DynamicObject> offerMap = Arrays.stream(offerDyns)
                .collect(Collectors.toMap(offer -> offer.getLong("appfile.id"), offer -> offer, (o1, o2) -> o1));
        Map<Long, DynamicObject> offerNoticeMap = Arrays.stream(offerNoticeDyns)
                .collect(Collectors.toMap(notice -> notice.getLong("appfile.id"), notice -> notice, (o1, o2) -> o1));
        Map<Long, DynamicObject> inductionMap =Arrays.stream(inductionDyns) .collect(
                Collectors.toMap(induction -> induction.getLong("appfile.id"), induction -> induction, (o1, o2) -> o1));

        // Example: take ids 10 and 11, with one latest Offer notice for 10 and nothing for 11.
        // Record 10 becomes "2" and record 11 becomes "1".
        for (DynamicObject dataEntity : dataEntities) {
            Long appfileId = dataEntity.getLong("id");
            // 在Offer、Offer通知、入职申请中均找不到这个候选人时，申请状态置为1，否则置为2
            if (offerMap.get(appfileId) == null && offerNoticeMap.get(appfileId) == null
                    && inductionMap.get(appfileId) == null) {
                dataEntity.set("applstatus", "1");
            } else {
                dataEntity.set("applstatus", "2");
            }
        }
    }
}
