/*
 * Stand-in for the host platform's direct save: writes the records to the store in the current
 * transaction, with no plug-ins or validators.
 */
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        Arrays.stream(dataEntities).forEach(DataStore::put);
        return dataEntities;
    }
}
