/*
 * Stops an offer application from being saved while the candidate's application file is closed or
 * still tied up in another active flow. For each entity it reads the linked application file id,
 * rejects application status "3" at once, and then runs three separate queries against the same
 * file: other latest offer applications, latest offer notices, and latest induction records. Each
 * match adds a fatal error that quotes the first matching bill number. Apart from the closed-file
 * check, the checks do not stop early, so one entity can collect several errors.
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
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsrbd.common.util.StringUtil;
import kd.tsc.tsrsc.business.application.service.IInductionApplicationService;
import kd.tsc.tsrsc.business.application.service.IOfferApplicationService;
import kd.tsc.tsrsc.business.application.service.IOfferNoticeApplicationService;
import kd.tsc.tsrsc.common.emnus.InductionStatusEnum;

public class OfferSaveValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        for(ExtendedDataEntity dataEntity:this.getDataEntities()){
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            // The id is read through the dotted path into the referenced application file, and it
            // keys all three queries below.
            long appfileId = dynamicObject.getLong("appfile.id");
            // The entity's own id is kept out of the offer query so that a bill already in one of
            // the listed statuses does not block its own save.
            long id = dynamicObject.getLong("id");
            //候选人已结束应聘时，不允许保存
            if(dynamicObject.getString("appfile.applstatus").equals("3")) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("候选人应聘已结束，无需再发起录用申请。", "OfferNewValidator_0", "tsc-tsrsc-opplugin"));
                // Skipping the remaining queries means a closed candidate gets only this one error
                // and no database lookups.
                continue;
            }
            //有流程中的录用申请单时，不允许保存
            DynamicObject[] inFlowOffers = IOfferApplicationService.getInstance().query("id,billstatus,billno", new QFilter[]{new QFilter("appfile","=", appfileId),
                    new QFilter("islatest","=","1"),
                    new QFilter("id","!=",id),
                    new QFilter("billstatus","in",new String[]{"A","B","G","D"})});
            // Only the first returned bill's number is shown, even when several match; which bill
            // comes first depends on the order the query returns rows.
            if (HRArrayUtils.isNotEmpty(inFlowOffers)) {
                this.addFatalErrorMessage(dataEntity,
                        ResManager.loadKDString("候选人当前有流程中的录用申请单（编号：{0}），请等待单据状态流转为“审批通过/审批不通过/免审批/已废弃”后，再发起录用申请。", "OfferNewValidator_1", "tsc-tsrsc-opplugin", inFlowOffers[0].getString("billno") ));
            }
            //有流程中的录用通知单时，不允许保存
            DynamicObject[] inFlowOfferNotices = IOfferNoticeApplicationService.getInstance().query("id,billstatus,billno",
                    new QFilter[]{new QFilter("appfile","=", appfileId),
                            new QFilter("islatest","=","1"),
                            new QFilter("billstatus","in",new String[]{"A","B","G","D"})});
            // Unlike the offer query, this one does not exclude the current id, because these are
            // notice bills, not offer applications.
            if (HRArrayUtils.isNotEmpty(inFlowOfferNotices)) {
                this.addFatalErrorMessage(dataEntity,
                        ResManager.loadKDString("候选人当前有流程中的录用通知单（编号：{0}），请等待单据状态流转为“审批通过/审批不通过/免审批/已废弃/已失效”后，再发起录用申请。", "OfferNewValidator_2", "tsc-tsrsc-opplugin", inFlowOfferNotices[0].getString("billno") ));
            }

            // The query filters only on file and islatest and fetches billstatus and
            // inductionstatus, so one round trip feeds the three in-memory status checks below.
            DynamicObject[] inductions = IInductionApplicationService.getInstance().query("id,billstatus,billno,inductionstatus",
                    new QFilter[]
                            {new QFilter("appfile", "=", appfileId),
                                    new QFilter("islatest", "=", "1")});
            if (HRArrayUtils.isNotEmpty(inductions)) {
               //有流程中的入职协同申请单时，不允许保存
                List<DynamicObject> inFlowInductions = Arrays.stream(inductions).filter(o -> StringUtil.anyMatchStr(o.getString("billstatus"), new String[]{"A", "B", "G", "D"})).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(inFlowInductions)) {
                    this.addFatalErrorMessage(dataEntity,
                            ResManager.loadKDString("候选人当前有流程中的入职协同申请单（编号：{0}），请等待单据状态流转为“审批通过/审批不通过/免审批/已废弃/发起入职失败/已取消入职”后，再发起录用申请。", "OfferNewValidator_3", "tsc-tsrsc-opplugin", inFlowInductions.get(0).getString("billno")));
                }
                //入职状态为“人事入职处理中”，或者“人事入职处理成功”，无法重复发起录用申请
                List<DynamicObject> startedInductions = Arrays.stream(inductions).filter(o -> StringUtil.anyMatchStr(o.getString("inductionstatus"), new String[]{InductionStatusEnum.INITEMPING.getValue(), InductionStatusEnum.INITEMPSUC.getValue()})).collect(Collectors.toList());
                // These records match the two enum values that the code's comment describes as HR
                // induction in progress or succeeded.
                if (!CollectionUtils.isEmpty(startedInductions)) {
                    this.addFatalErrorMessage(dataEntity,
                            ResManager.loadKDString("候选人入职流程已开始，请取消入职后，再发起录用申请。", "OfferNewValidator_4", "tsc-tsrsc-opplugin", startedInductions.get(0).getString("billno")));
                }
                //候选人入职状态为“已入职”、“已登记”、“已离职”，入职流程结束，无需发起录用申请单
                List<DynamicObject> endedInductions = Arrays.stream(inductions).filter(o -> StringUtil.anyMatchStr(o.getString("inductionstatus"), new String[]{InductionStatusEnum.BEENEMP.getValue(), InductionStatusEnum.BEENREG.getValue(), InductionStatusEnum.LEVELOFFICE.getValue()})).collect(Collectors.toList());
                // These three checks are independent, so a record whose status falls into more
                // than one set adds more than one error.
                if (!CollectionUtils.isEmpty(endedInductions)) {
                    this.addFatalErrorMessage(dataEntity,
                            ResManager.loadKDString("候选人入职流程已结束，无需再发起录用申请。", "OfferNewValidator_5", "tsc-tsrsc-opplugin", endedInductions.get(0).getString("billno")));
                }
            }
        }
    }
}
