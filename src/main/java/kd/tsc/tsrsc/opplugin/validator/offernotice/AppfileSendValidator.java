/*
 * Checks whether the selected application files may send their offer notice. The entities are
 * application files, and their own ids key the queries. All notices for the batch are loaded once
 * and grouped by file, and the user's data-rule filter is fetched once. Each file must have a
 * notice, have a latest notice in status C, H or I, and, when a rule applies, have that notice
 * visible under the rule. Errors are fatal, and the first two gates stop that file's remaining
 * checks.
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

public class AppfileSendValidator  extends HRDataBaseValidator {
    private static Log LOG = LogFactory.getLog(AppfileSendValidator.class);
    @Override
    public void validate() {
        super.validate();
        // These ids are application file ids, compared against the notices' appfile field.
        List<Long> appfileIds = Arrays.stream(getDataEntities()).map(o -> o.getDataEntity().getLong("id")).collect(Collectors.toList());

        DynamicObject[] existNotices = IOfferNoticeApplicationService.getInstance().query("id,billstatus,appfile",new QFilter[]{
                new QFilter("appfile", "in", appfileIds),
        });
        // The map is used only to test whether any notice exists. Its entries ignore islatest and
        // status, which the next query applies.
        Map<Long, List<DynamicObject>> existNoticeMap = Arrays.stream(existNotices).collect(Collectors.groupingBy(o -> o.getLong("appfile.id")));
        // The filter depends on the user, not on the file, so one lookup serves the whole batch;
        // the last argument is passed as given.
        QFilter dataRuleFilter = PermissionServiceHelper.getDataRule(
                RequestContext.get().getCurrUserId(), "tsrsc",
                "tsrsc_offernotice", "47150e89000000ac");
        LOG.info("AppfileSendValidator dataRuleFilter:{}",dataRuleFilter == null?"":dataRuleFilter.toString());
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
                            new QFilter("billstatus","in",new String[]{"C","H","I"})});
            if (HRArrayUtils.isEmpty(latestNotices)) {
                this.addFatalErrorMessage(dataEntity,
                        ResManager.loadKDString("请选择状态为“审批通过/免审批/已发送”的录用通知单进行发送。", "OfferNoticeSendValidator_0", "tsc-tsrsc-opplugin"));
                continue;
            }
            // 没有录用通知单数据规则的不允许进行发送操作
            if(dataRuleFilter != null){
                DynamicObject existNotice = IOfferNoticeApplicationService.getInstance()
                        .queryOne("id,billstatus,billno",new QFilter[]{
                                new QFilter("appfile", "=", appfileId)
                                        .and("islatest","=","1")
                                        .and("billstatus", "in",new String[]{"C","H","I"})
                                        .and(dataRuleFilter)
                        });
                if(existNotice == null){
                    this.addFatalErrorMessage(dataEntity,
                            ResManager.loadKDString("您没有【录用通知单】【发送】的数据规则权限。","OfferLetterPCPlugin_10", "tsc-tsrsc-formplugin"));
                }
            }

        }

    }
}
