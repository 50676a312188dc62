/*
 * Stamps each offer notice being sent with the candidate's contact phone and email, a status code,
 * the sending user and the time, and then sends one offer message per notice after the
 * transaction. The contact fields are written in beginOperationTransaction, so they are saved with
 * the notice and are already present when afterExecuteOperationTransaction hands each notice to
 * sendOffer. All fields are loaded up front because both steps read and write several of them.
 */
package kd.tsc.tsrsc.opplugin.web.offernotice;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.tsc.tsrbd.business.domain.cfgmsgtemplate.service.CfgMsgFormService;
import kd.tsc.tsrsc.business.application.service.ICandidateApplicationService;
import kd.tsc.tsrsc.business.application.service.IOfferNoticeApplicationService;
import kd.tsc.tsrsc.opplugin.validator.offernotice.OfferNoticeSendValidator;

/**
 * 录用通知发送操作：设置发送信息并发送通知
 */
public final class OfferNoticeSendOp extends HRCoreBaseBillOp {

    private static Log LOG = LogFactory.getLog(OfferNoticeSendOp.class);

    /**
     * 发送属性设置
     *
     * @param e 事件参数
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds every field of the bill, so the contact, status and sender fields set later are
        // loaded and persisted.
        e.getFieldKeys().addAll(this.billEntityType.getAllFields().keySet());
    }

    /**
     * 增加校验器
     *
     * @param eventArgs
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs eventArgs) {
        eventArgs.addValidator(new OfferNoticeSendValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        Arrays.stream(dataEntities).forEach(data -> {
            DynamicObject appfileDy = data.getDynamicObject("appfile");
            // The candidate is reached through the linked application file, and the contact record
            // is then looked up by that candidate id.
            long candidateId = appfileDy.getLong("candidate.id");
            QFilter candidateFilter = new QFilter("candidate", "=", candidateId);
            DynamicObject candidateInfo = ICandidateApplicationService.getInstance().getCancontactInfoDomainService().loadOne("id, phone, peremail", new QFilter[]{candidateFilter});
            // With no contact record, the phone and email keep their current values, but the
            // status, sender and time below are still set.
            if(Objects.nonNull(candidateInfo)){
                data.set("sendphone", candidateInfo.getString("phone"));
                data.set("sendemail", candidateInfo.getString("peremail"));
            }
            data.set("billstatus", "I");
            data.set("sendperson", RequestContext.get().getCurrUserId());
            data.set("sendtime", new Date());
        });
    }

    /**
     * 发送通知
     *
     * @param args
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        super.afterExecuteOperationTransaction(args);
        LOG.info("{} send message", RequestContext.get().getCurrUserId());
        DynamicObject[] dataEntities = args.getDataEntities();
        long sceneId = 1090L;
        // The label map and the common variable ids depend only on the fixed scene id, so they are
        // built once and shared by every notice in the loop.
        Map<String, String> labelVariableMap = CfgMsgFormService.constructLabelVariablesMapNew(sceneId);
        List<Long> newvariableIds = CfgMsgFormService.getCommonVariableIdsBySceneId(sceneId);
        for (DynamicObject dataEntity : dataEntities) {
            IOfferNoticeApplicationService.getInstance().sendOffer(newvariableIds,
                    labelVariableMap, dataEntity);
        }
    }

}
