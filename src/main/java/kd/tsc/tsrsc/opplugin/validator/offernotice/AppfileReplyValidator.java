/*
 * Checks whether the selected application files may have their offer notice replied to. The
 * entities are application files, so each entity's id is the notice's appfile key. A batch query
 * groups all notices by file, and the user's data-rule filter is fetched once. Each file must then
 * have a notice, have a latest notice in status I, which the error message calls "sent", and, when
 * a rule exists, have that same notice visible under the rule.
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

public class AppfileReplyValidator  extends HRDataBaseValidator {
    private static Log LOG = LogFactory.getLog(AppfileReplyValidator.class);
    @Override
    public void validate() {
        super.validate();
        // Each id here is an application file id, used as the appfile value in every query.
        List<Long> appfileIds = Arrays.stream(getDataEntities()).map(o -> o.getDataEntity().getLong("id")).collect(Collectors.toList());

        DynamicObject[] existNotices = IOfferNoticeApplicationService.getInstance().query("id,billstatus,appfile",new QFilter[]{
                new QFilter("appfile", "in", appfileIds),
        });
        // A file with no notice has no key in this map, so the lookup below returns null.
        Map<Long, List<DynamicObject>> existNoticeMap = Arrays.stream(existNotices).collect(Collectors.groupingBy(o -> o.getLong("appfile.id")));
        // The rule is fetched once before the loop because it does not depend on the file.
        QFilter dataRuleFilter = PermissionServiceHelper.getDataRule(
                RequestContext.get().getCurrUserId(), "tsrsc",
                "tsrsc_offernotice", "47150e89000000ac");
        LOG.info("AppfileReplyValidator dataRuleFilter:{}",dataRuleFilter == null?"":dataRuleFilter.toString());
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            long appfileId = dynamicObject.getLong("id");
            List<DynamicObject> existNoticeDys = existNoticeMap.get(appfileId);
            if (CollectionUtils.isEmpty(existNoticeDys)) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("录用通知单数据不存在。", "OfferNoticeDeleteValidator_1", "tsc-tsrsc-opplugin"));
                continue;
            }
            DynamicObject[] latestNotices = IOfferNoticeApplicationService.getInstance().query("id,billstatus,billno",
                    new QFilter[]{
                            new QFilter("appfile", "=", appfileId),
                            new QFilter("islatest", "=", "1"),
                            new QFilter("billstatus","=","I")});
            if (HRArrayUtils.isEmpty(latestNotices)) {
                this.addFatalErrorMessage(dataEntity,
                        ResManager.loadKDString("请选择状态为“已发送”的录用通知单进行回复。", "OfferNoticeReplyValidator_0", "tsc-tsrsc-opplugin"));
                continue;
            }
            // 没有录用通知单数据规则的不允许进行回复操作
            if(dataRuleFilter != null){
                // The status query is run again with the data rule joined by AND. A null result
                // means the matching notice is hidden from this user by the rule.
                DynamicObject existNotice = IOfferNoticeApplicationService.getInstance()
                        .queryOne("id,billstatus,billno",new QFilter[]{
                                new QFilter("appfile", "=", appfileId)
                                        .and("islatest","=","1")
                                        .and("billstatus", "=","I")
                                        .and(dataRuleFilter)
                        });
                // This is the last gate, so no continue is needed after adding the error.
                if(existNotice == null){
                    this.addFatalErrorMessage(dataEntity,
                            ResManager.loadKDString("您没有【录用通知单】【回复】的数据规则权限。","OfferLetterPCPlugin_10", "tsc-tsrsc-formplugin"));
                }
            }

        }

    }
}
