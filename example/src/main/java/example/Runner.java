/*
 * The example runner: runs any registered operation on the platform stand-in in stubs/, with the
 * records and options of a scenario file.
 */
package example;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DataStore;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Runs one registered operation on data from a scenario file, as the platform would, and prints
 * the result and then every stored record as JSON.
 * <p>
 * A scenario is a JSON object: "user" and "org" (the current user's and org's ids), "records"
 * (entity -> list of records to store), and "operation" with "entity", "key", "ids" (the records
 * to operate on) and "options" (option variables). In a record, {"entity": e, "id": n} is a
 * reference, another object an embedded object, a list of objects entry rows, and a text of the
 * form yyyy-MM-dd or yyyy-MM-dd HH:mm:ss a date.
 */
public final class Runner {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    private Runner() {
    }

    public static void main(String[] args) throws IOException {
        JsonObject scenario = JsonParser.parseString(
                new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8)).getAsJsonObject();
        System.out.println(new GsonBuilder().setPrettyPrinting().serializeNulls().create().toJson(run(scenario)));
    }

    /** Stores the scenario's records, runs its operation and returns the result and the store. */
    public static Map<String, Object> run(JsonObject scenario) {
        DataStore.reset();
        RequestContext.set(scenario.get("user").getAsLong(), scenario.get("org").getAsLong());
        for (Map.Entry<String, JsonElement> table : scenario.getAsJsonObject("records").entrySet()) {
            for (JsonElement record : table.getValue().getAsJsonArray()) {
                DataStore.put(toObject(table.getKey(), record.getAsJsonObject()));
            }
        }
        JsonObject operation = scenario.getAsJsonObject("operation");
        List<DynamicObject> selected = new ArrayList<>();
        operation.getAsJsonArray("ids").forEach(id -> selected.add(DataStore.find(id.getAsLong())));
        OperateOption option = OperateOption.create();
        if (operation.has("options")) {
            operation.getAsJsonObject("options").entrySet()
                    .forEach(e -> option.setVariableValue(e.getKey(), e.getValue().getAsString()));
        }
        OperationResult result = OperationServiceHelper.executeOperate(operation.get("key").getAsString(),
                operation.get("entity").getAsString(), selected.toArray(new DynamicObject[0]), option);

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", result.isSuccess());
        out.put("message", result.getMessage());
        List<String> errors = new ArrayList<>();
        result.getAllErrorOrValidateInfo().forEach(info -> errors.add(info.getMessage()));
        out.put("errors", errors);
        out.put("customData", result.getCustomData());
        Map<String, Object> store = new LinkedHashMap<>();
        DataStore.dump().forEach((entity, rows) -> {
            List<Object> list = new ArrayList<>();
            rows.forEach(row -> list.add(toPlain(row)));
            store.put(entity, list);
        });
        out.put("store", store);
        return out;
    }

    private static DynamicObject toObject(String entity, JsonObject json) {
        DynamicObject obj = new DynamicObject(entity);
        json.entrySet().forEach(e -> obj.set(e.getKey(), toValue(e.getKey(), e.getValue())));
        return obj;
    }

    private static Object toValue(String key, JsonElement json) {
        if (json.isJsonObject()) {
            JsonObject object = json.getAsJsonObject();
            if (object.size() == 2 && object.has("entity") && object.has("id")) {
                DynamicObject reference = new DynamicObject(object.get("entity").getAsString());
                reference.set("id", object.get("id").getAsLong());
                return reference;
            }
            return toObject(key, object);
        }
        if (json.isJsonArray()) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (JsonElement row : (JsonArray) json) {
                rows.add(toObject(key, row.getAsJsonObject()));
            }
            return rows;
        }
        if (json.isJsonNull()) {
            return null;
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            double number = primitive.getAsDouble();
            return number == Math.rint(number) ? (Object) primitive.getAsLong() : number;
        }
        String text = primitive.getAsString();
        if (text.matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            try {
                return new SimpleDateFormat(DATE_TIME.substring(0, text.length())).parse(text);
            } catch (ParseException e) {
                throw new IllegalArgumentException(text, e);
            }
        }
        return text;
    }

    private static Object toPlain(Object value) {
        if (value instanceof DynamicObject.Ref) {
            Map<String, Object> ref = new LinkedHashMap<>();
            ref.put("id", ((DynamicObject.Ref) value).getId());
            return ref;
        }
        if (value instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((DynamicObject) value).getValues().forEach((k, v) -> map.put(k, toPlain(v)));
            return map;
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            ((DynamicObjectCollection) value).forEach(row -> rows.add(toPlain(row)));
            return rows;
        }
        return value instanceof Date ? new SimpleDateFormat(DATE_TIME).format((Date) value) : value;
    }
}
