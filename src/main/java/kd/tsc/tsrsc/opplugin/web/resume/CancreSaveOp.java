/*
 * Loads every field of the resume bill during save and registers a single validator; it changes no
 * data itself.
 */
package kd.tsc.tsrsc.opplugin.web.resume;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsrsc.opplugin.validator.resume.CancreSaveValidator;

/**
 * 简历保存操作：添加操作级校验
 */
public final class CancreSaveOp extends HRDataBaseOp {

    /**
     * 重写属性报名事件：设置属性包括所有字段
     *
     * @param e
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The full field list lets the validator read any field of the record, not only those the
        // base operation prepares.
        e.getFieldKeys().addAll(this.billEntityType.getAllFields().keySet());
    }

    /**
     * 重写添加校验事件：添加简历保存校验器
     *
     * @param eventArgs
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs eventArgs) {
        eventArgs.addValidator(new CancreSaveValidator());
    }
}
