/*
 * Runs when candidate project-experience records are saved: it loads every field of the entity and
 * registers CanprojectexpSaveValidator, with no logic before or after the transaction.
 */
package kd.tsc.tsrsc.opplugin.web.resume;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsrsc.opplugin.validator.resume.CanprojectexpSaveValidator;

/**
 * 简历中心-项目经历
 *
 */
public final class CanprojectexpSaveOp extends HRDataBaseOp {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().addAll(this.billEntityType.getAllFields().keySet());
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs eventArgs) {
		eventArgs.addValidator(new CanprojectexpSaveValidator());
	}
}
