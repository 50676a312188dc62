/*
 * Rejects saving an offer notice when the candidate's application is closed or when the candidate
 * already has a latest offer application, another offer notice or an induction bill in a blocking
 * state. Each data entity is checked on its own. The application-status check stops the other
 * checks for that entity. The three bill checks below it run independently, so one entity can
 * collect several fatal messages. Every query keys on the appfile id and only looks at rows
 * flagged islatest.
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
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsrbd.common.util.StringUtil;
import kd.tsc.tsrsc.business.application.service.IInductionApplicationService;
import kd.tsc.tsrsc.business.application.service.IOfferApplicationService;
import kd.tsc.tsrsc.business.application.service.IOfferNoticeApplicationService;
import kd.tsc.tsrsc.common.emnus.InductionStatusEnum;

public class OfferNoticeSaveValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        // The base validation runs first. The checks below only add messages to what it produced.
        super.validate();
        for(ExtendedDataEntity dataEntity : this.getDataEntities()){
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            // The appfile id drives every query below. The notice's own id is read so that the
            // notice-bill query can leave this notice out.
            long appfileId = dynamicObject.getLong("appfile.id");
            long id = dynamicObject.getLong("id");
            // An applstatus of "3" adds the "application has ended" message, and the else branch
            // means none of the bill queries run for that entity.
            if(dynamicObject.getString("appfile.applstatus").equals("3")){
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("候选人应聘已结束，无需再新增录用通知。","OfferNoticeNewValidator_0",
                        "tsc-tsrsc-opplugin"));
            }else{
                //有未流转终态的录用申请单，不允许新建录用通知单
                DynamicObject[] offers = IOfferApplicationService.getInstance().query("id,billstatus,billno",new QFilter[]{new QFilter("appfile","=",appfileId),
                        new QFilter("islatest","=","1"),new QFilter("billstatus","in",new String[]{"A","B","G","D"})});
                // Only the first matching bill number goes into the message, however many rows
                // match. Unlike the notice query below, this query does not exclude any id.
                if(HRArrayUtils.isNotEmpty(offers)){
                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("候选人当前有流程中的录用申请单（编号：{0}），请等待单据状态流转为“审批通过/审批不通过/免审批/已废弃”后，再新增录用通知。",
                            "OfferNoticeNewValidator_1",
                            "tsc-tsrsc-opplugin",
                            offers[0].getString("billno")));
                }
                //有未流转终态的录用通知单，不允许新建录用通知单
                DynamicObject[] offernotices = IOfferNoticeApplicationService.getInstance().query("id,billstatus,billno",new QFilter[]{new QFilter("appfile","=",appfileId),
                        new QFilter("islatest","=","1"),new QFilter("id","!=",id),new QFilter("billstatus","in",new String[]{"A","B","G","D"})});
                // The id != filter drops the notice being validated, so re-saving a notice whose
                // own billstatus is A, B, G or D does not make it block itself.
                if(HRArrayUtils.isNotEmpty(offernotices)){
                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("候选人当前有流程中的录用通知单（编号：{0}），请等待单据状态流转为“审批通过/审批不通过/免审批/已废弃/已失效”后，再新增录用通知。",
                            "OfferNoticeNewValidator_2",
                            "tsc-tsrsc-opplugin",
                            offernotices[0].getString("billno")));
                }
                //有未流转终态的入职单，不允许新建录用通知
                DynamicObject[] inductions = IInductionApplicationService.getInstance().query("id,billstatus,billno,inductionstatus",new QFilter[]{new QFilter("appfile","=",appfileId),
                        new QFilter("islatest","=","1")});
                //3个判断分支放一起，过滤条件不同
                if(HRArrayUtils.isNotEmpty(inductions)){
                    //不同状态提示语不一样 ,分支a未流转终态的入职协同申请单，不允许新建录用通知；
                    List<DynamicObject> inFlowInductions = Arrays.stream(inductions)
							.filter(o -> StringUtil.anyMatchStr(o.getString("billstatus"),  new String[]{"A","B","G","D"}))
							.collect(Collectors.toList());
                    // Inductions are fetched once with no status filter and split in memory: this
                    // group by billstatus, groups b and c by inductionstatus. The three groups are
                    // tested separately. For example, a latest induction with bill status A and one
                    // with induction status BEENEMP give two messages: one from this group with the
                    // A bill's number and one from group c.
                    if(!CollectionUtils.isEmpty(inFlowInductions)){
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("候选人当前有流程中的入职协同申请单（编号：{0}），请等待单据状态流转为“审批通过/审批不通过/免审批/已废弃/发起入职失败/已取消入职”后，再新增录用通知。",
                                "OfferNoticeNewValidator_3",
                                "tsc-tsrsc-opplugin",
                                inFlowInductions.get(0).getString("billno")));
                    }
                    //分支b入职流程已开始的入职单，不允许新建录用通知单
                    List<DynamicObject> startedInductions = Arrays.stream(inductions)
							.filter(o -> StringUtil.anyMatchStr(o.getString("inductionstatus"),  new String[]{InductionStatusEnum.INITEMPING.getValue(),  InductionStatusEnum.INITEMPSUC.getValue()}))
							.collect(Collectors.toList());
                    // Group b holds inductions whose inductionstatus equals the INITEMPING or
                    // INITEMPSUC value of InductionStatusEnum, as compared by
                    // StringUtil.anyMatchStr.
                    if(!CollectionUtils.isEmpty(startedInductions)){
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("候选人入职流程已开始，请取消入职后，再新增录用通知。",
                                "OfferNoticeNewValidator_4",
                                "tsc-tsrsc-opplugin",
                                startedInductions.get(0).getString("billno")));
                    }
                    //分支c入职流程已结束的入职单，不允许新建录用通知单
                    List<DynamicObject> endedInductions = Arrays.stream(inductions)
							.filter(o -> StringUtil.anyMatchStr(o.getString("inductionstatus"), new String[]{InductionStatusEnum.BEENEMP.getValue(),  InductionStatusEnum.BEENREG.getValue(), InductionStatusEnum.LEVELOFFICE.getValue()}))
							.collect(Collectors.toList());
                    // Group c holds the BEENEMP, BEENREG and LEVELOFFICE values. An induction
                    // matching none of the three groups adds no message.
                    if(!CollectionUtils.isEmpty(endedInductions)){
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("候选人入职流程已结束，无需再新增录用通知。",
                                "OfferNoticeNewValidator_5",
                                "tsc-tsrsc-opplugin",
                                endedInductions.get(0).getString("billno")));
                    }
                }
            }

        }
    }
}
