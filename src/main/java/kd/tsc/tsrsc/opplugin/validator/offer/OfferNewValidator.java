/*
 * Decides whether a new offer may be started for each record, treating the record's id as its
 * appfile key. A finished application, applstatus "3", fails the record at once. Otherwise three
 * independent checks look for latest offers, latest offer notices and latest inductions in
 * blocking states. A record can collect several fatal messages, one per blocking category, each
 * naming the first matching bill number where the message uses it.
 */
package kd.tsc.tsrsc.opplugin.validator.offer;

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

/**
 * @description:发起录用申请单校验
 */
public class OfferNewValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            long appfileId = dynamicObject.getLong("id");
            // Loads only applstatus for this appfile, with one query per record.
            DynamicObject appfileDy = IAppfileApplicationService.getInstance().query("applstatus", appfileId);
            // When no appfile is found, the else branch still runs, so the record's offers,
            // notices and inductions are checked anyway.
            if (!HRObjectUtils.isEmpty(appfileDy) && appfileDy.getString("applstatus").equals("3")) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("候选人应聘已结束，无需再发起录用申请。","OfferNewValidator_0","tsc-tsrsc-opplugin"));
            } else {
                // Only latest offers in statuses A, B, G or D block. An offer whose latest version
                // has any other status lets the record through this check.
                DynamicObject[] offers =
                        IOfferApplicationService.getInstance().query("id,billstatus,billno",
                                new QFilter[] {new QFilter("appfile", "=",  appfileId), new QFilter("islatest","=","1"),
                                        new QFilter("billstatus","in",new String[]{"A","B","G","D"})});
                if(HRArrayUtils.isNotEmpty(offers)){
                    // Only the first blocking offer's billno is shown, even if the query returns
                    // several.
                    addFatalErrorMessage(dataEntity, ResManager.loadKDString("候选人当前有流程中的录用申请单（编号：{0}），请等待单据状态流转为“审批通过/审批不通过/免审批/已废弃”后，再发起录用申请。","OfferNewValidator_1","tsc-tsrsc-opplugin",new Object[]{offers[0].getString("billno")}));
                }
                // Offer notices use the same status set and the same first-match rule as offers.
                DynamicObject[] offerNotices =
                        IOfferNoticeApplicationService.getInstance().query("id,billstatus,billno",
                                new QFilter[] {new QFilter("appfile", "=",  appfileId), new QFilter("islatest","=","1"),
                                        new QFilter("billstatus","in",new String[]{"A","B","G","D"})});
                if(HRArrayUtils.isNotEmpty(offerNotices)){
                    addFatalErrorMessage(dataEntity, ResManager.loadKDString("候选人当前有流程中的录用通知单（编号：{0}），请等待单据状态流转为“审批通过/审批不通过/免审批/已废弃/已失效”后，再发起录用申请。","OfferNewValidator_2","tsc-tsrsc-opplugin",new Object[]{offerNotices[0].getString("billno")}));
                }
                // All latest inductions are loaded without a status filter, so this single query
                // serves the three in-memory status groups below.
                DynamicObject[] inductions =
                        IInductionApplicationService.getInstance().query("id,billstatus,billno,inductionstatus",
                                new QFilter[] {new QFilter("appfile", "=",  appfileId), new QFilter("islatest","=","1")});
                if(HRArrayUtils.isNotEmpty(inductions)){
                    // Filters on billstatus; an induction whose bill is A, B, G or D counts as in
                    // progress.
                    List<DynamicObject> inFlowInductions = Arrays.stream(inductions).filter(induction -> StringUtil.anyMatchStr(induction.getString("billstatus"),new String[]{"A","B","G","D"})).collect(Collectors.toList());
                    if(!CollectionUtils.isEmpty(inFlowInductions)){
                        addFatalErrorMessage(dataEntity, ResManager.loadKDString("候选人当前有流程中的入职协同申请单（编号：{0}），请等待单据状态流转为“审批通过/审批不通过/免审批/已废弃/发起入职失败/已取消入职”后，再发起录用申请。","OfferNewValidator_3","tsc-tsrsc-opplugin",new Object[]{inFlowInductions.get(0).getString("billno")}));
                    }
                    // The second group matches the INITEMPING and INITEMPSUC values; any such
                    // induction fails the record with a message asking to cancel the induction
                    // first.
                    List<DynamicObject> startedInductions = Arrays.stream(inductions).filter(induction -> StringUtil.anyMatchStr(induction.getString("inductionstatus"),new String[]{InductionStatusEnum.INITEMPING.getValue(),InductionStatusEnum.INITEMPSUC.getValue()})).collect(Collectors.toList());
                    if(!CollectionUtils.isEmpty(startedInductions)){
                        addFatalErrorMessage(dataEntity, ResManager.loadKDString("候选人入职流程已开始，请取消入职后，再发起录用申请。","OfferNewValidator_4","tsc-tsrsc-opplugin",new Object[]{startedInductions.get(0).getString("billno")}));
                    }
                    // The third group matches BEENEMP, BEENREG and LEVELOFFICE. The groups are
                    // checked independently, so inductions in different groups add separate
                    // messages to the same record.
                    List<DynamicObject> endedInductions = Arrays.stream(inductions).filter(induction -> StringUtil.anyMatchStr(induction.getString("inductionstatus"),
                            new String[]{InductionStatusEnum.BEENEMP.getValue(),InductionStatusEnum.BEENREG.getValue(),InductionStatusEnum.LEVELOFFICE.getValue()})).collect(Collectors.toList());
                    if(!CollectionUtils.isEmpty(endedInductions)){
                        addFatalErrorMessage(dataEntity, ResManager.loadKDString("候选人入职流程已结束，无需再发起录用申请。","OfferNewValidator_5","tsc-tsrsc-opplugin",new Object[]{endedInductions.get(0).getString("billno")}));
                    }
                }
            }
        }
    }
}
