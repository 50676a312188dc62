/*
 * On submit, copies each organization's offer approval content parameter onto the notice. After
 * the transaction's save, it marks every submitted notice as the latest and passes them to
 * updateIslatest. Four validators are registered to check contact data, the workflow commit and
 * the save rules.
 */
package kd.tsc.tsrsc.opplugin.web.offernotice;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.tsc.tsrbd.common.util.AppConfigUtil;
import kd.tsc.tsrsc.business.application.service.IOfferNoticeApplicationService;
import kd.tsc.tsrsc.opplugin.validator.offernotice.OfferNoticeCommitWorkFlowValidator;
import kd.tsc.tsrsc.opplugin.validator.offernotice.OfferNoticeSaveValidator;
import kd.tsc.tsrsc.opplugin.validator.offernotice.PhoneAndEmailFormatValidator;
import kd.tsc.tsrsc.opplugin.validator.offernotice.PhoneAndEmailMustValidator;

/**
 * 录用通知提交操作
 * <p>
 * 在beginOperationTransaction中设置审批内容，最后在endOperationTransaction中确定islatest
 */
public final class OfferNoticeSubmitOp extends HRCoreBaseBillOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // All bill fields are loaded, since org, approvecontent and islatest are read or written
        // in later events.
        e.getFieldKeys().addAll(this.billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs eventArgs) {
        eventArgs.addValidator(new PhoneAndEmailMustValidator());
        eventArgs.addValidator(new PhoneAndEmailFormatValidator());
        eventArgs.addValidator(new OfferNoticeCommitWorkFlowValidator());
        eventArgs.addValidator(new OfferNoticeSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // 获取offer审批内容
        Arrays.stream(dataEntities).forEach(data -> {
            Long orgId = data.getLong("org.id");
            // The parameter is read per organization, so notices from different orgs in one batch
            // can receive different approval content; the value is cast to String.
            String offervisauditParam = (String) AppConfigUtil.getTsrscAppParam("offervisaudit", orgId);
            data.set("approvecontent", offervisauditParam);
        });

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // The flag is set in memory on every entity first, so updateIslatest receives notices that
        // already carry islatest true.
        Arrays.stream(dataEntities).forEach(dynamicObject -> dynamicObject.set("islatest", true));
        IOfferNoticeApplicationService.getInstance().updateIslatest(dataEntities);
    }
}
