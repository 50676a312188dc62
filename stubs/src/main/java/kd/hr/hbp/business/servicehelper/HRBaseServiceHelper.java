/*
 * Stand-in for the host platform's HR data service bound to one entity, over the in-memory store.
 * A select list keeps "id" and the listed properties; see BusinessDataServiceHelper.load.
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class HRBaseServiceHelper {

    private final String entity;

    public HRBaseServiceHelper(String entity) {
        this.entity = entity;
    }

    public DynamicObject[] load(String select, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, select, filters);
    }

    /** The first match, or null. */
    public DynamicObject loadOne(String select, QFilter[] filters) {
        DynamicObject[] rows = load(select, filters);
        return rows.length == 0 ? null : rows[0];
    }

    /** Full records. */
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return load(null, filters);
    }

    /** A new, unsaved object of the entity. */
    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(entity);
    }
}
