/*
 * Stand-in for the host platform's entity metadata. Nothing declares the fields here, so they are
 * computed from data: every field of the entity's stored records and of the object at hand.
 */
package kd.bos.entity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.db.DataStore;

public class MainEntityType {

    private final String name;

    private final Map<String, String> fields = new LinkedHashMap<>();

    public MainEntityType(String name, Collection<String> extraFields) {
        this.name = name;
        DataStore.fields(name).forEach(field -> fields.put(field, field));
        extraFields.forEach(field -> fields.put(field, field));
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getAllFields() {
        return fields;
    }

    public Map<String, String> getProperties() {
        return fields;
    }

    /** The route is the application prefix of the entity number, e.g. "tsrsc". */
    public String getDBRouteKey() {
        return name.substring(0, name.indexOf('_'));
    }
}
