/*
 * Stand-in for the recruitment base application's field mapping configuration: store records of
 * entity "tsrbd_fieldmapping" with scene (FieldSceneEnum combined key), enable ("1"),
 * ismainentity, sourceobj and targetobj (entity objects whose id and number are the entity
 * number, so kept inline in the record), and entryentity rows (isenable, sourcefield,
 * targetfield).
 */
package kd.tsc.tsrbd.business.domain.fieldmap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;

public final class FieldMappingDomainService {

    private static final FieldMappingDomainService INSTANCE = new FieldMappingDomainService();

    private FieldMappingDomainService() {
    }

    public static FieldMappingDomainService getInstance() {
        return INSTANCE;
    }

    /** Full mapping records that match all filters, never null. */
    public DynamicObject[] loadDynamicObjectArray(QFilter... filters) {
        return DataStore.select("tsrbd_fieldmapping", filters, null);
    }
}
