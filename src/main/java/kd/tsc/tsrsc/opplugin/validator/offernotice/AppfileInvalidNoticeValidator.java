/*
 * Decides whether the selected application files may have their offer notice invalidated. The
 * validated entities are application files, so each entity's own id is the file key. One batch
 * query loads every notice for all selected files, and the current user's data-rule filter is
 * fetched once. Each file then passes three gates in order: a notice exists, a latest notice has
 * status C, H, I, J or K, and, when a data rule applies, that notice is also visible under the
 * rule.
 */
package kd.tsc.tsrsc.opplugin.validator.offernotice;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsrsc.business.application.service.IOfferNoticeApplicationService;

public class AppfileInvalidNoticeValidator  extends HRDataBaseValidator {
    private static final Log LOG = LogFactory.getLog(AppfileInvalidNoticeValidator.class);
    @Override
    public void validate() {
        super.validate();
        // Each id here is an application file id, and it is matched against the notices' appfile
        // field.
        List<Long> appfileIds = Arrays.stream(getDataEntities()).map(o -> o.getDataEntity().getLong("id")).collect(Collectors.toList());

        DynamicObject[] existNotices = IOfferNoticeApplicationService.getInstance().query("id,billstatus,appfile",new QFilter[]{
                new QFilter("appfile", "in", appfileIds),
        });
        // Files with no notice get no map key, so get returns null and the isEmpty check below
        // treats that as "no notice".
        Map<Long, List<DynamicObject>> existNoticeMap = Arrays.stream(existNotices).collect(Collectors.groupingBy(o -> o.getLong("appfile.id")));
        // The rule depends only on user, application and entity, not on the file, so it is fetched
        // once outside the loop; the last argument is passed as given.
        QFilter dataRuleFilter = PermissionServiceHelper.getDataRule(
                RequestContext.get().getCurrUserId(), "tsrsc",
                "tsrsc_offernotice", "47150e89000000ac");
        // Logs an empty string when there is no rule, so the log line is written in both cases.
        LOG.info("AppfileInvalidNoticeValidator dataRuleFilter:{}",dataRuleFilter == null?"":dataRuleFilter.toString());
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            long appfileId = dynamicObject.getLong("id");
            List<DynamicObject> existNoticeDys = existNoticeMap.get(appfileId);
            if (CollectionUtils.isEmpty(existNoticeDys)) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("录用通知单数据不存在。", "AppfileInvalidNoticeValidator_0", "tsc-tsrsc-opplugin"));
                continue;
            }
            // 没有最新版本且通知单状态是指定状态(“免审批/审批通过/已发送/已接受/已拒绝”)的录用通知单应聘档案不允许进行失效操作
            DynamicObject[] latestNotices = IOfferNoticeApplicationService.getInstance().query("id,billstatus,billno",
                    new QFilter[]{new QFilter("appfile","=", appfileId),
                            new QFilter("islatest","=","1"),
                            new QFilter("billstatus","in",new String[]{"C","H","I","J","K"})});
            // This runs as a separate query for each file because the batch map was built without
            // the islatest or status conditions and is used only for the existence test.
            if(HRArrayUtils.isEmpty(latestNotices)){
                this.addFatalErrorMessage(dataEntity,
                        ResManager.loadKDString("请选择录用通知单状态为“免审批/审批通过/已发送/已接受/已拒绝”的候选人进行失效操作。", "AppfileInvalidNoticeValidator_1", "tsc-tsrsc-opplugin"));
                continue;
            }
            // 没有录用通知单数据规则的不允许进行失效操作
            if(dataRuleFilter != null){
                // This repeats the status query with the data rule added. A notice that passed the
                // previous gate but comes back null here lies outside the user's permitted data.
                DynamicObject existNotice = IOfferNoticeApplicationService.getInstance()
                        .queryOne("id,billstatus,billno",new QFilter[]{
                                new QFilter("appfile", "=", appfileId)
                                        .and("islatest","=","1")
                                        .and("billstatus", "in",new String[]{"C","H","I","J","K"})
                                        .and(dataRuleFilter)
                        });
                if(existNotice == null){
                    this.addFatalErrorMessage(dataEntity,
                            ResManager.loadKDString("您没有【录用通知单】【失效】的数据规则权限。","AppfileInvalidNoticeValidator_2", "tsc-tsrsc-opplugin"));
                }
            }
        }

    }
}
