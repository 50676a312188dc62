package kd.tsc.tsrsc.opplugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DataStore;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Seeds the in-memory store and runs operations through the platform stand-in, as the runner
 * does. Every test starts with reset(); ids are unique across entities (one global id space).
 */
public final class TestData {

    public static final long USER = 9001L;

    public static final long ORG = 9101L;

    private TestData() {
    }

    /** Empties the store and makes USER and ORG current. */
    public static void reset() {
        DataStore.reset();
        RequestContext.set(USER, ORG);
    }

    /** An object of the entity with the given key/value pairs, not stored. */
    public static DynamicObject obj(String entity, Object... keyValues) {
        DynamicObject obj = new DynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        return obj;
    }

    /** Stores a record with this id and returns it. */
    public static DynamicObject put(String entity, long id, Object... keyValues) {
        DynamicObject obj = obj(entity, keyValues);
        obj.set("id", id);
        DataStore.put(obj);
        return obj;
    }

    /** A reference to a record. */
    public static DynamicObject ref(String entity, long id) {
        return obj(entity, "id", id);
    }

    /** Entry rows. */
    public static DynamicObjectCollection rows(DynamicObject... rows) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.addAll(Arrays.asList(rows));
        return collection;
    }

    /** The stored records of the entity that match all filters. */
    public static DynamicObject[] select(String entity, QFilter... filters) {
        return DataStore.select(entity, filters, null);
    }

    /** The stored record, or null. */
    public static DynamicObject find(long id) {
        return DataStore.find(id);
    }

    public static OperateOption option(String... keyValues) {
        OperateOption option = OperateOption.create();
        for (int i = 0; i < keyValues.length; i += 2) {
            option.setVariableValue(keyValues[i], keyValues[i + 1]);
        }
        return option;
    }

    /** Loads the stored records and runs the operation on them. */
    public static OperationResult run(String entity, String operation, OperateOption option, long... ids) {
        DynamicObject[] objs = Arrays.stream(ids).mapToObj(DataStore::find).toArray(DynamicObject[]::new);
        return OperationServiceHelper.executeOperate(operation, entity, objs, option);
    }

    /** Runs the operation on objects as given, e.g. new ones. */
    public static OperationResult run(String entity, String operation, OperateOption option, DynamicObject... objs) {
        return OperationServiceHelper.executeOperate(operation, entity, objs, option);
    }

    /** The messages the result holds, one a line. */
    public static String errors(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(info -> info.getMessage()).collect(Collectors.joining("\n"));
    }

    public static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }
}
