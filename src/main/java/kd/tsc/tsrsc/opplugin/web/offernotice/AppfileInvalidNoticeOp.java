/*
 * Invalidates the latest offer notice for each selected application file inside the operation
 * transaction. It stamps the current time as the invalid date and sets status "L", then saves the
 * notice. The same time and notice id are passed to the offer letter service.
 */
package kd.tsc.tsrsc.opplugin.web.offernotice;

import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.tsc.tsrsc.business.application.service.IOfferLetterApplicationService;
import kd.tsc.tsrsc.business.application.service.IOfferNoticeApplicationService;
import kd.tsc.tsrsc.opplugin.validator.offernotice.AppfileInvalidNoticeValidator;

/**
* @Description : 使最新的录用通知失效
**/
public final class AppfileInvalidNoticeOp extends HRCoreBaseBillOp {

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
        eventArgs.addValidator(new AppfileInvalidNoticeValidator());
    }

    /**
     * 在操作事务开始后执行
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {

        DynamicObject[] dataEntities = args.getDataEntities();
        Arrays.stream(dataEntities)
                .forEach(dynamicObject -> {
                    // Only the notice flagged islatest for this application file is fetched, with
                    // just the fields this hook changes or reads.
                    DynamicObject offerNotice = IOfferNoticeApplicationService.getInstance().queryOne("id,billstatus,noticeinvaliddate",
                            new QFilter[]{new QFilter("appfile","=",dynamicObject.getLong("id")),
                            new QFilter("islatest", "=","1" )});
                    // An application file with no latest notice is skipped without error.
                    if (!HRObjectUtils.isEmpty(offerNotice)){
                        // The same Date object is used for the notice field and the offer letter
                        // call, so both record an identical time.
                        Date invaliddate = new Date();
                        offerNotice.set("noticeinvaliddate", invaliddate);
                        offerNotice.set("billstatus", "L");
                        IOfferNoticeApplicationService.getInstance().save(offerNotice);
                        // This runs after the notice save and receives the notice id with the
                        // invalid date.
                        IOfferLetterApplicationService.getInstance().getOfferLetterLinkCustomParam(offerNotice.getLong("id"), invaliddate);
                    }

                });
    }
}
