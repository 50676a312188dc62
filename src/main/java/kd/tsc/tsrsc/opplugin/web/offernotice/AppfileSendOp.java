/*
 * Issues offer notices for the selected application files. Inside the transaction it finds each
 * file's latest notice in status C, H or I, copies the candidate's phone and email onto it, marks
 * it "I", and records the sender and send time. After the transaction it finds the same notices
 * again, loads each one in full and sends the offer message using a fixed message scene.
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
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.tsc.tsrbd.business.domain.cfgmsgtemplate.service.CfgMsgFormService;
import kd.tsc.tsrsc.business.application.service.ICandidateApplicationService;
import kd.tsc.tsrsc.business.application.service.IOfferNoticeApplicationService;
import kd.tsc.tsrsc.opplugin.validator.offernotice.AppfileSendValidator;

/**
* @Description : 发放录用通知
**/
public final class AppfileSendOp extends HRCoreBaseBillOp {
    private static Log LOG = LogFactory.getLog(AppfileSendOp.class);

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
        eventArgs.addValidator(new AppfileSendValidator());
    }

    /**
     * 在操作事务开始后执行
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {

        DynamicObject[] dataEntities = args.getDataEntities();
        Arrays.stream(dataEntities)
                .forEach(dynamicObject -> {
                    DynamicObject offernotice = IOfferNoticeApplicationService.getInstance().queryOne("id,billstatus,billno,sendphone,sendemail,sendperson,sendtime",
                            new QFilter[]{new QFilter("appfile","=",dynamicObject.getLong("id")),
                            new QFilter("islatest", "=","1" ),
                            new QFilter("billstatus", "in", new String[]{"C","H","I"})});
                    if (!HRObjectUtils.isEmpty(offernotice)){
                        // The candidate's contact record is looked up by the application file's
                        // candidate id.
                        long candidateId = dynamicObject.getLong("candidate.id");
                        QFilter candidateFilter = new QFilter("candidate", "=",candidateId );
                        DynamicObject candidateInfo = ICandidateApplicationService.getInstance().getCancontactInfoDomainService().loadOne("id, phone, peremail", new QFilter[]{candidateFilter});
                        // If there is no contact record, sendphone and sendemail keep whatever
                        // values the notice already holds.
                        if(Objects.nonNull(candidateInfo)){
                            offernotice.set("sendphone", candidateInfo.getString("phone"));
                            offernotice.set("sendemail", candidateInfo.getString("peremail"));
                        }
                        offernotice.set("billstatus", "I");//已发放
                        // The current user is recorded as sender, and sendtime uses the server
                        // time when the transaction runs.
                        offernotice.set("sendperson", RequestContext.get().getCurrUserId());
                        offernotice.set("sendtime",new Date());
                        IOfferNoticeApplicationService.getInstance().save(offernotice);
                    }

                });
    }
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        // This runs after the transaction, so the notices saved above are already in status "I",
        // which the same filter still matches.
        super.afterExecuteOperationTransaction(args);
        LOG.info("{} send message",RequestContext.get().getCurrUserId());
        DynamicObject[] dataEntities = args.getDataEntities();

        // The same scene id supplies both the label variable map and the common variable ids, so
        // both are built once for the whole batch.
        long sceneId = 1090L;
        Map<String, String> labelVariableMap = CfgMsgFormService.constructLabelVariablesMapNew(sceneId);
        List<Long> newvariableIds = CfgMsgFormService.getCommonVariableIdsBySceneId(sceneId);
        for (DynamicObject dynamicObject : dataEntities) {
            // Only the id is queried here. The full notice is loaded separately because sendOffer
            // receives a complete entity.
            DynamicObject offerNoticeDy = IOfferNoticeApplicationService.getInstance().queryOne("id",
                    new QFilter[]{new QFilter("appfile", "=", dynamicObject.getLong("id")),
                    new QFilter("islatest", "=", "1"),
                    new QFilter("billstatus", "in", new String[]{"C","H","I"})});
            if (!HRObjectUtils.isEmpty(offerNoticeDy)){
                DynamicObject dataEntity = IOfferNoticeApplicationService.getInstance().load(offerNoticeDy.getLong("id"));
                IOfferNoticeApplicationService.getInstance().sendOffer(newvariableIds,labelVariableMap,dataEntity);
            }
        }
    }
}
