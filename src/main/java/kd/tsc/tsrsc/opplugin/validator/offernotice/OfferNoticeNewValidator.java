/*
 * Decides whether a new offer notice may be created for an application file, whose id is each
 * record's own id. A file whose applstatus is 3 is rejected outright, and nothing else is checked
 * for it. Otherwise three independent queries look at the file's latest documents: offer
 * applications in status A, B, G or D, and offer notices in the same statuses. The third query
 * loads induction records, which are split into three groups, the first by billstatus and the
 * others by inductionstatus. Each group adds its own fatal error.
 */
package kd.tsc.tsrsc.opplugin.validator.offernotice;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsrbd.common.util.StringUtil;
import kd.tsc.tsrsc.business.application.service.IAppfileApplicationService;
import kd.tsc.tsrsc.business.application.service.IInductionApplicationService;
import kd.tsc.tsrsc.business.application.service.IOfferApplicationService;
import kd.tsc.tsrsc.business.application.service.IOfferNoticeApplicationService;
import kd.tsc.tsrsc.common.emnus.InductionStatusEnum;

public class OfferNoticeNewValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            long appfileId = dynamicObject.getLong("id");
            // If the file is not found, the empty result skips the applstatus test and falls
            // through to the document checks rather than failing.
            DynamicObject appfileDy = IAppfileApplicationService.getInstance().query("applstatus", appfileId);
            if (!HRObjectUtils.isEmpty(appfileDy) && appfileDy.getString("applstatus").equals("3")) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("候选人应聘已结束，无需再新增录用通知。",
                        "OfferNoticeNewValidator_0", "tsc-tsrsc-opplugin"));
            } else {
                // The checks below add errors without returning, so a record with both an open
                // offer application and an open offer notice collects two messages.
                DynamicObject[] offers = IOfferApplicationService.getInstance().
                        query("id,billstatus,billno", new QFilter[]{new QFilter("appfile", "=", appfileId),
                                new QFilter("islatest", "=", "1"), new QFilter("billstatus",
                                "in", new String[]{"A", "B", "G", "D"})});
                if (HRArrayUtils.isNotEmpty(offers)) {
                    // offers[0] fills the {0} placeholder, so when several rows match only the
                    // first bill number is named.
                    this.addFatalErrorMessage(dataEntity,
                            ResManager.loadKDString("候选人当前有流程中的录用申请单（编号：{0}），请等待单据状态流转为“审批通过/审批不通过/免审批/已废弃”后，再新增录用通知。"
                                    , "OfferNoticeNewValidator_1", "tsc-tsrsc-opplugin"
                                    , new Object[]{offers[0].getString("billno")}));
                }
                // Uses the same status set as the offer application query above, applied to offer
                // notices.
                DynamicObject[] offernotices = IOfferNoticeApplicationService.getInstance().
                        query("id,billstatus,billno", new QFilter[]{new QFilter("appfile", "=", appfileId),
                                new QFilter("islatest", "=", "1"), new QFilter("billstatus",
                                "in", new String[]{"A", "B", "G", "D"})});
                if (HRArrayUtils.isNotEmpty(offernotices)) {
                    this.addFatalErrorMessage(dataEntity,
                            ResManager.loadKDString("候选人当前有流程中的录用通知单（编号：{0}），请等待单据状态流转为“审批通过/审批不通过/免审批/已废弃/已失效”后，" +
                                    "再新增录用通知。", "OfferNoticeNewValidator_2", "tsc-tsrsc-opplugin"
                                    , new Object[]{offernotices[0].getString("billno")}));
                }
                // Induction rows are loaded without a status filter so that one query feeds all
                // three groupings below.
                DynamicObject[] inductions = IInductionApplicationService.getInstance().
                        query("id,billstatus,billno,inductionstatus", new QFilter[]{
                                new QFilter("appfile", "=", appfileId)
                                , new QFilter("islatest", "=", "1")});
                if (HRArrayUtils.isNotEmpty(inductions)) {
                    // The first group matches billstatus values A, B, G or D, the same codes used
                    // for the notices above.
                    List<DynamicObject> inFlowInductions = Arrays.stream(inductions).
                            filter(o -> StringUtil.anyMatchStr(o.getString("billstatus")
                                    , new String[]{"A", "B", "G", "D"})).collect(Collectors.toList());
                    if (!CollectionUtils.isEmpty(inFlowInductions)) {
                        this.addFatalErrorMessage(dataEntity,
                                ResManager.loadKDString("候选人当前有流程中的入职协同申请单（编号：{0}），请等待单据状态流转为“审批通过/审批不通过/免审批/已废弃/发起入职失败/已取消入职”后，再新增录用通知。"
                                        , "OfferNoticeNewValidator_3", "tsc-tsrsc-opplugin"
                                        , new Object[]{inFlowInductions.get(0).getString("billno")}));
                    }
                    // The second group uses the INITEMPING and INITEMPSUC enum values. Its message
                    // has no {0} placeholder, so the bill number passed in does not appear in the
                    // text.
                    List<DynamicObject> startedInductions = Arrays.stream(inductions).
                            filter(o -> StringUtil.anyMatchStr(o.getString("inductionstatus")
                                    , new String[]{InductionStatusEnum.INITEMPING.getValue()
                                            , InductionStatusEnum.INITEMPSUC.getValue()})).collect(Collectors.toList());
                    if (!CollectionUtils.isEmpty(startedInductions)) {
                        this.addFatalErrorMessage(dataEntity,
                                ResManager.loadKDString("候选人入职流程已开始，请取消入职后，再新增录用通知。"
                                        , "OfferNoticeNewValidator_4", "tsc-tsrsc-opplugin"
                                        , new Object[]{startedInductions.get(0).getString("billno")}));
                    }
                    // The third group covers BEENEMP, BEENREG and LEVELOFFICE, and its message
                    // likewise carries no placeholder.
                    List<DynamicObject> endedInductions = Arrays.stream(inductions).
                            filter(o -> StringUtil.anyMatchStr(o.getString("inductionstatus")
                                    , new String[]{InductionStatusEnum.BEENEMP.getValue()
                                            , InductionStatusEnum.BEENREG.getValue()
                                            , InductionStatusEnum.LEVELOFFICE.getValue()})).collect(Collectors.toList());
                    if (!CollectionUtils.isEmpty(endedInductions)) {
                        this.addFatalErrorMessage(dataEntity,
                                ResManager.loadKDString("候选人入职流程已结束，无需再新增录用通知。"
                                        , "OfferNoticeNewValidator_5", "tsc-tsrsc-opplugin"
                                        , new Object[]{endedInductions.get(0).getString("billno")}));
                    }
                }
            }
        }
    }
}
