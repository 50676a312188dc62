/*
 * Handles the reply to an offer notice. It only loads all bill fields and registers the reply
 * validator, with no further transaction logic.
 */
package kd.tsc.tsrsc.opplugin.web.offernotice;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.tsc.tsrsc.opplugin.validator.offernotice.AppfileReplyValidator;

/**
 * @Description : 录用通知答复
 **/
public final class AppfileReplyOp extends HRCoreBaseBillOp {
    private static Log LOG = LogFactory.getLog(AppfileReplyOp.class);

    /**
     * 属性计算
     * 可以选择附加查询一些额外的属性参与事务字段的计算
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // All fields are added so the validator sees the complete bill, not only the fields the
        // selector chose.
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
        eventArgs.addValidator(new AppfileReplyValidator());
    }

}
