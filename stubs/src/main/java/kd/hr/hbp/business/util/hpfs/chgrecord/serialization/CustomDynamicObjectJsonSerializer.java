/*
 * Stand-in for the host platform's JSON reader of dynamic objects. A flat JSON object becomes an
 * object of the given form: strings, booleans and numbers (whole numbers as Long) are copied; a
 * nested object with an "id" becomes a reference to that id; other values keep their JSON text.
 */
package kd.hr.hbp.business.util.hpfs.chgrecord.serialization;

import java.math.BigDecimal;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.dataentity.entity.DynamicObject;

public final class CustomDynamicObjectJsonSerializer {

    private CustomDynamicObjectJsonSerializer() {
    }

    public static DynamicObject parseDynamicObjectJson(String json, String formId) {
        DynamicObject obj = new DynamicObject(formId);
        for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(json).getAsJsonObject().entrySet()) {
            JsonElement value = entry.getValue();
            if (value.isJsonNull()) {
                obj.set(entry.getKey(), null);
            } else if (value.isJsonPrimitive()) {
                obj.set(entry.getKey(), primitive(value.getAsJsonPrimitive()));
            } else if (value.isJsonObject() && ((JsonObject) value).has("id")) {
                obj.set(entry.getKey() + "_id", primitive(((JsonObject) value).getAsJsonPrimitive("id")));
            } else {
                obj.set(entry.getKey(), value.toString());
            }
        }
        return obj;
    }

    private static Object primitive(JsonPrimitive value) {
        if (value.isBoolean()) {
            return value.getAsBoolean();
        }
        if (value.isNumber()) {
            BigDecimal number = value.getAsBigDecimal();
            return number.stripTrailingZeros().scale() <= 0 ? (Object) number.longValueExact() : number;
        }
        return value.getAsString();
    }
}
