/*
 * Stand-in for the host platform's local operation service: runs an operation in-process, inside
 * the caller's transaction, through the same engine as OperationServiceHelper.
 */
package kd.bos.service.operation;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class OperationServiceImpl {

    /** The entity is taken from the objects; an empty array succeeds with nothing to do. */
    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        if (dataEntities == null || dataEntities.length == 0) {
            return new OperationResult();
        }
        String entity = dataEntities[0].getDataEntityType().getName();
        return OperationServiceHelper.executeOperate(operationKey, entity, dataEntities, option);
    }

    /** Loads the records by primary key and runs the operation on them. */
    public OperationResult localInvokeOperation(String operationKey, String entity, Object[] pkIds, OperateOption option) {
        DynamicObject[] dataEntities = Arrays.stream(pkIds).map(id -> DataStore.find(DynamicObject.idOf(id)))
                .filter(obj -> obj != null).toArray(DynamicObject[]::new);
        return OperationServiceHelper.executeOperate(operationKey, entity, dataEntities, option);
    }
}
