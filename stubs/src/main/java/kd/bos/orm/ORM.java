/*
 * Stand-in for the host platform's ORM: fresh ids from the in-memory store and entity metadata.
 */
package kd.bos.orm;

import java.util.Collections;

import kd.bos.db.DataStore;
import kd.bos.entity.MainEntityType;

public final class ORM {

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entity) {
        return DataStore.newId();
    }

    public MainEntityType getDataEntityType(String entity) {
        return new MainEntityType(entity, Collections.<String>emptySet());
    }
}
