/*
 * Stand-in for the host platform's workflow service, over store records:
 * - process definitions, entity "wf_procdef": entity (entity number), operation (e.g. "submit"),
 *   enable (boolean);
 * - process instances, entity "wf_procinst": entity, businesskey (the bill id as a string), state
 *   ("running", "abandoned", ...). Starting adds a running instance; abandoning sets a running
 *   instance's state to "abandoned".
 */
package kd.bos.servicehelper.workflow;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;

public final class WorkflowServiceHelper {

    private WorkflowServiceHelper() {
    }

    public static boolean existProcDefByEntityNumber(String entity) {
        return DataStore.select("wf_procdef", new QFilter[] {new QFilter("entity", "=", entity)}, null).length > 0;
    }

    /** The enabled process definitions for the bill's entity and this operation. */
    public static Collection<?> getEnabledProcesses(DynamicObject bill, String operation) {
        return Arrays.asList(DataStore.select("wf_procdef", new QFilter[] {
            new QFilter("entity", "=", bill.getDataEntityType().getName()),
            new QFilter("operation", "=", operation), new QFilter("enable", "=", Boolean.TRUE)}, null));
    }

    public static void startProcess(String entity, String businessKey) {
        DynamicObject instance = new DynamicObject("wf_procinst");
        instance.set("entity", entity);
        instance.set("businesskey", businessKey);
        instance.set("state", "running");
        DataStore.put(instance);
    }

    public static boolean inProcess(String businessKey) {
        return running(businessKey).length > 0;
    }

    public static void abandonByBusienssKey(String businessKey) {
        for (DynamicObject instance : running(businessKey)) {
            instance.set("state", "abandoned");
            DataStore.put(instance);
        }
    }

    private static DynamicObject[] running(String businessKey) {
        return DataStore.select("wf_procinst", new QFilter[] {
            new QFilter("businesskey", "=", businessKey), new QFilter("state", "=", "running")}, null);
    }
}
