/*
 * Stand-in for the recruitment base application's generic data access bound to one entity, over
 * the in-memory store. A select list keeps "id" and the listed properties, and an empty or null
 * one loads everything (see BusinessDataServiceHelper.load). save and update write at once, with
 * no plug-ins or validators: the given properties replace those of the stored record, so a partly
 * loaded object keeps the rest; a new object is inserted and gets its id.
 */
package kd.tsc.tsrbd.business.domain;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CommonDomain {

    private final String entity;

    public CommonDomain(String entity) {
        this.entity = entity;
    }

    /** Bound to the entity of the given object. */
    public CommonDomain(DynamicObject obj) {
        this(obj.getDataEntityType().getName());
    }

    public DynamicObject[] query(String select, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, select, filters);
    }

    /** The first match, or null. */
    public DynamicObject queryOne(String select, QFilter[] filters) {
        DynamicObject[] rows = query(select, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public void update(DynamicObject[] objs) {
        save(objs);
    }

    public void save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            DataStore.put(obj);
        }
    }

    public void save(DynamicObject obj) {
        save(new DynamicObject[] {obj});
    }
}
