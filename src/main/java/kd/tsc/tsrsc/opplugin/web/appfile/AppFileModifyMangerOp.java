/*
 * Reassigns the manager field on target records selected on a single modify form record.
 * beginOperationTransaction reads modifyobj from the first entity. MODIFY_APPFILE sends the form
 * to updateAppFileManager, which targets the records selected in appfile. MODIFY_POSITION sends it
 * to updatePositionManager, which targets tsrsc_jobposition rows from applposition. Both copy the
 * form's manager onto each loaded target and hand them to callOp, which saves them and throws on
 * failure so the outer operation fails too.
 */
package kd.tsc.tsrsc.opplugin.web.appfile;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsrsc.business.application.service.IAppfileApplicationService;

/**
 * 修改招聘负责人、修改岗位负责人op
 *
 */
public final class AppFileModifyMangerOp extends HRDataBaseOp {

    // 操作对象
    private static final String MODIFY_MODEL = "modifyobj";
    // 招聘申请
    private static final String MODIFY_APPFILE = "1";
    // 岗位
    private static final String MODIFY_POSITION = "2";

    // 查询招聘申请
    private final IAppfileApplicationService appFileServiceHelper = IAppfileApplicationService.getInstance();

    /**
     * @param e 事件
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().addAll(billEntityType.getAllFields().keySet());
    }

    /**
     * 开始操作事务时触发
     *
     * @param args
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);

        DynamicObject[] dynamicObjects = args.getDataEntities();
        if (args.getDataEntities() == null || dynamicObjects.length == 0) {
            return;
        }
        // 因为只对一个修改负责人界面单据操作,所以获取第一行数据即可
        String modifyModel = args.getDataEntities()[0].getString(MODIFY_MODEL);
        // Any entities after the first are ignored.
        DynamicObject modifyData = dynamicObjects[0];
        // A modifyobj value other than MODIFY_APPFILE or MODIFY_POSITION falls to default and
        // leaves every target unchanged.
        switch (modifyModel) {

            case MODIFY_APPFILE:
                // 更新招聘申请负责人
                updateAppFileManager(modifyData);
                break;
            case MODIFY_POSITION:
                // 更新岗位负责人
                updatePositionManager(modifyData);
                break;
            default:
                break;
        }
    }

    /**
     * Takes ids from the fbasedataid of each entry in the appfile multi-select collection. It then
     * loads those records through the appfile service, sets manager on each and saves them through
     * callOp. It returns early when nothing is selected. Ids with no stored record are simply
     * absent from the loaded array.
     */
    private void updateAppFileManager(DynamicObject modifyData) {
        DynamicObjectCollection updateAppFiles = modifyData.getDynamicObjectCollection("appfile");
        if (updateAppFiles == null || updateAppFiles.isEmpty()) {
            return;
        }
        // 选择修改后的招聘负责人
        DynamicObject updateManager = modifyData.getDynamicObject("manager");
        // If the form's manager is empty, null is written to every target record.
        List<Long> appFileIds = updateAppFiles.stream().map(appFile -> appFile.getDynamicObject("fbasedataid").getLong("id"))
                .collect(Collectors.toList());
        // The collection was non-empty above, so this list holds at least one id by this point.
        if (appFileIds.isEmpty()) {
            return;
        }
        // 查询要修改的招聘申请dy
        QFilter qFilter = new QFilter("id", "in", appFileIds);
        DynamicObject[] appFiles = appFileServiceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
        // 更新招聘申请负责人
        for (DynamicObject appFile : appFiles) {
            appFile.set("manager", updateManager);
        }
        // 保存单据
        callOp(appFiles);
    }

    /**
     * Same flow as updateAppFileManager, but for positions. Ids come from the fbasedataid of each
     * applposition entry, and the matching tsrsc_jobposition rows are loaded, given the form's
     * manager and saved through callOp.
     */
    private void updatePositionManager(DynamicObject modifyData) {
        DynamicObjectCollection updatePositions = modifyData.getDynamicObjectCollection("applposition");
        if (updatePositions == null || updatePositions.isEmpty()) {
            return;
        }
        // 选择修改后的岗位负责人
        DynamicObject updateManager = modifyData.getDynamicObject("manager");
        List<Long> positionIds = updatePositions.stream().map(position -> position.getDynamicObject("fbasedataid").getLong("id"))
                .collect(Collectors.toList());
        if (positionIds.isEmpty()) {
            return;
        }
        // Positions are loaded through a generic helper bound to the tsrsc_jobposition entity
        // rather than through an application service.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("tsrsc_jobposition");
        QFilter qFilter = new QFilter("id", "in", positionIds);
        // 查询要修改的岗位dy
        DynamicObject[] positions = hrBaseServiceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
        // 更新岗位负责人
        for (DynamicObject position : positions) {
            position.set("manager", updateManager);
        }
        //保存单据
        callOp(positions);
    }

    /**
     * Runs the platform save on the given records, whichever entity they belong to, with
     * ishasright set to true to bypass the rights check. On failure it throws a KDBizException
     * with code endOperationTransaction, which makes the calling operation fail.
     */
    private void callOp(DynamicObject[] dataEntities) {
        OperationServiceImpl operationService = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", Boolean.TRUE.toString());
        OperationResult result = operationService.localInvokeOperation("save", dataEntities, operateOption);
        if (!result.isSuccess()) {
            List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
            // Uses the first error or validation message when there is one, and otherwise a fixed
            // fallback text.
            String errorMessage = errors.isEmpty() ? "Operation failed with unknown error" : errors.get(0).getMessage();
            throw new KDBizException(new ErrorCode("endOperationTransaction", errorMessage));
        }
    }
}
