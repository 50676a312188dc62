/*
 * Restores the islatest flag on the newest remaining notice of each deleted notice's appfile.
 * OfferNoticeDetailDeleteValidator checks the delete first, and all fields are loaded so
 * appfile.id can be read. The work runs in endOperationTransaction, so the query runs after the
 * deletion.
 */
package kd.tsc.tsrsc.opplugin.web.offernotice;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsrsc.business.application.service.IOfferNoticeApplicationService;
import kd.tsc.tsrsc.opplugin.validator.offernotice.OfferNoticeDetailDeleteValidator;

/**
 * 录用通知明细-删除-后处理逻辑
 */
public final class OfferNoticeDetailDeleteOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().addAll(this.billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs eventArgs) {
        eventArgs.addValidator(new OfferNoticeDetailDeleteValidator());
    }

    /**
     * 更新islatest字段
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        Arrays.stream(args.getDataEntities()).forEach(dynamicObject -> {
            // 修改最新一条录用通知islatest为True
            DynamicObject[] noticeDyArr = IOfferNoticeApplicationService.getInstance().query("id,billstatus,islatest,appfile"
                    , new QFilter[]{new QFilter("appfile", "=", dynamicObject.getLong("appfile.id"))}, "createtime desc");
            if (HRArrayUtils.isNotEmpty(noticeDyArr)) {
                noticeDyArr[0].set("islatest", Boolean.TRUE);
                IOfferNoticeApplicationService.getInstance().updateIslatest(new DynamicObject[]{noticeDyArr[0]});
            }
        });
    }
}
