/*
 * Deletes the draft notices of each application file being handled; the nested notice delete
 * then marks the newest remaining notice of that file as latest. OfferNoticeDeleteValidator runs
 * first. Each entity's id is used as the appfile value in the notice query. The deletion runs as
 * a nested local delete operation that skips permission checks, and its first error aborts the
 * outer operation.
 */
package kd.tsc.tsrsc.opplugin.web.offernotice;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsrsc.business.application.service.IOfferNoticeApplicationService;
import kd.tsc.tsrsc.opplugin.validator.offernotice.OfferNoticeDeleteValidator;

/**
 * 录用通知-删除-后处理逻辑
 */
public final class OfferNoticeDeleteOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().addAll(this.billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs eventArgs) {
        eventArgs.addValidator(new OfferNoticeDeleteValidator());
    }

    /**
     * 删除录用通知
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        Arrays.stream(args.getDataEntities()).forEach(dynamicObject -> deleteNotice(dynamicObject.getLong("id")));
    }

    private void deleteNotice(long appfileId) {
        DynamicObject[] notices = IOfferNoticeApplicationService.getInstance().query("id,billstatus",
                new QFilter[]{new QFilter("appfile", "=", appfileId)
                        , new QFilter("islatest", "=", "1")
                        , new QFilter("billstatus", "=", "A")});
        if (HRArrayUtils.isNotEmpty(notices)) {
            OperateOption operateOption = OperateOption.create();
            // 不走权限
            operateOption.setVariableValue("ishasright", Boolean.TRUE.toString());
            OperationResult result = new OperationServiceImpl().localInvokeOperation("delete", "tsrsc_offernotice"
                    , Arrays.stream(notices).map(notice -> notice.getLong("id")).toArray(), operateOption);
            // The nested delete runs OfferNoticeDetailDeleteOp, which makes the newest remaining
            // notice of the file latest.
            if (!result.isSuccess() && !result.getAllErrorOrValidateInfo().isEmpty()) {
                throw new KDBizException(new ErrorCode("beginOperationTransaction", result.getAllErrorOrValidateInfo().get(0).getMessage()));
            }
        }
    }
}
