/*
 * Its only added behaviour is to widen the loaded fields: before the operation runs, it asks the
 * framework to load every field of the bill entity. Later plugins and validators in the same
 * operation can then read any property of the records.
 */
package kd.tsc.tsrsc.opplugin.web.appfile;

import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsrsc.business.application.service.IAppfileApplicationService;

/**
 * AI保存Op
 */
public final class AppFileAISaveOp extends HRDataBaseOp {
    private final IAppfileApplicationService appfileApplicationService = IAppfileApplicationService.getInstance();

    /**
     * Sets the properties to be prepared.
     * This method is called during the preparation phase to define which properties
     * should be included in the operation.
     *
     * @param e the event arguments containing the field keys
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().addAll(billEntityType.getAllFields().keySet());
    }
}
