/*
 * Configures the submit operation on the bill: it adds the fields the submit check needs to the
 * loaded properties and registers InductionSubmitValidator, with no further processing.
 */
package kd.tsc.tsrsc.opplugin.web.induction;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsrbd.common.util.Lists;
import kd.tsc.tsrsc.common.constants.induction.InductionConstants;
import kd.tsc.tsrsc.opplugin.validator.induction.InductionSubmitValidator;

/**
 * @description: 录用管理，入职单据提交操作插件
 */
public final class InductionSubmitOp extends HRDataBaseOp implements HRBaseConstants, InductionConstants{
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These fields are loaded on top of the parent's defaults so the validator can read them.
        e.getFieldKeys().addAll(Lists.newArrayList("appfile", "position", "billstatus", "job", "approvecontent", "org"));
    }

    /**
     * 添加校验器
     *
     * @param e 添加校验器参数
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new InductionSubmitValidator());
    }
}
