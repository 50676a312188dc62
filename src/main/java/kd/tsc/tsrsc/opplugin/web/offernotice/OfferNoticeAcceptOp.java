/*
 * Accepts offer notices. Inside the transaction, for each entity, it loads the notice named by the
 * bill's "noticeId" field, sets it to accepted and records who answered and when. After the
 * transaction, for each entity, it reloads that notice, notifies the original sender through the
 * message center, and calls offerAccept.
 */
package kd.tsc.tsrsc.opplugin.web.offernotice;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.tsc.tsrsc.business.application.service.IOfferNoticeApplicationService;
import kd.tsc.tsrsc.opplugin.validator.offernotice.OfferNoticeAcceptValidator;

public final class OfferNoticeAcceptOp extends HRCoreBaseBillOp {

    private static Log LOG = LogFactory.getLog(OfferNoticeAcceptOp.class);

    /**
     * 属性计算
     * 可以选择附加查询一些额外的属性参与事务字段的计算
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        //属性计算，一定要选择全部要参与事务计算的属性
        //如果忽略该步骤，则整张表只能计算selector等设置的字段
        e.getFieldKeys().addAll(this.billEntityType.getAllFields().keySet());
    }

    /**
     * 添加校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs eventArgs) {
        eventArgs.addValidator(new OfferNoticeAcceptValidator());
    }

    /**
     * 在操作事务开始后执行
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {

        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities) {
            // "noticeId" holds the id of the offer notice to update, not the id of the operated bill.
            long noticeId = dynamicObject.getLong("noticeId");
            DynamicObject offerNoticeDy = IOfferNoticeApplicationService.getInstance().load(noticeId);
            // If the notice cannot be loaded, nothing is changed and the operation continues.
            if (!HRObjectUtils.isEmpty(offerNoticeDy)){
                offerNoticeDy.set("billstatus", "J");//已接受
                offerNoticeDy.set("answerperson", RequestContext.get().getCurrUserId());
                offerNoticeDy.set("answertime",new Date());
                IOfferNoticeApplicationService.getInstance().save(offerNoticeDy);
            }
        }


    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        //操作的数据包
        DynamicObject[] dataEntities = e.getDataEntities();
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            // Each entity's notice is reloaded here, so the saved "J" status and answer fields are
            // visible to offerAccept.
            long noticeId = dataEntity.getLong("noticeId");
            DynamicObject offerNoticeDy = IOfferNoticeApplicationService.getInstance().load(noticeId);
            //消息中心给发放人发信息
            if (offerNoticeDy != null) {
                // 操作人发消息(发放人)
                Long sendPersonId = offerNoticeDy.getLong("sendperson.id");
                String messageTemplateNumber = "tsrsc_acceptoffer";
                LocaleString tag = ResManager.getLocaleString("候选人已接受录用", "OfferNoticeAcceptOp_0", "tsc-tsrsc-opplugin");
                // The message is sent before offerAccept runs, with the notice id as the business
                // data id.
                sendMessageNotice(Collections.singletonList(sendPersonId), messageTemplateNumber, noticeId, tag);
                // This is called only when the notice exists, with the reloaded entity and the
                // value 1.
                IOfferNoticeApplicationService.getInstance().offerAccept(offerNoticeDy,1);
            }
        });
    }

    /**
     * Builds a message-center message for the given users from the template number, with the tag,
     * the current user as sender and the current time. The message is tied to the
     * tsrsc_offernotice entity and the given id.
     */
    private void sendMessageNotice(List<Long> userIds, String messageTemplateNumber, long bizDataId, LocaleString tag) {
        // 消息填充模板参数
        MessageInfo messageInfo = new MessageInfo();

        messageInfo.setType("message");//消息的类型有两种：消息（message)和待办任务（todo)
        messageInfo.setUserIds(userIds);
        messageInfo.setSenderId(RequestContext.get().getCurrUserId());
        messageInfo.setSendTime(new Date(System.currentTimeMillis()));
        messageInfo.setMessageTag(tag);// 消息备注或标签
        messageInfo.setPubaccNumber("flowassist");// 公众号对应编码
        messageInfo.setTemplateNumber(messageTemplateNumber);
        messageInfo.setEntityNumber("tsrsc_offernotice");
        messageInfo.setBizDataId(bizDataId);

        LOG.info("sendMessageNotice param: {}", messageInfo);
        // TX.notSupported suspends any surrounding transaction, so the message send runs outside
        // it. Closing the handle at the end of the try restores the outer transaction.
        try (TXHandle ignored = TX.notSupported()) {
            long ret = MessageCenterServiceHelper.sendMessage(messageInfo);
            LOG.info("sendMessageNotice response: {}", ret);
        }
    }
}
