/*
 * Data access for one entity, shared by the application and domain services of this app. Reads
 * return full copies of the stored records (more than a select list asks for), in load form, and
 * never null. Saves go through CommonDomain: the given properties replace those of the stored
 * record, so partly loaded objects keep the rest, and new objects are inserted with an id.
 */
package kd.tsc.tsrsc.business.domain;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;
import kd.tsc.tsrbd.business.domain.CommonDomain;

public class EntityService {

    private final String entityName;

    private final CommonDomain commonDomain;

    public EntityService(String entityName) {
        this.entityName = entityName;
        this.commonDomain = new CommonDomain(entityName);
    }

    public String getEntityName() {
        return entityName;
    }

    /** The records matching all filters; the select list may be null and is not used to trim. */
    public DynamicObject[] query(String fields, QFilter[] filters) {
        return query(fields, filters, null);
    }

    /** As query, ordered by "field [desc]". */
    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy) {
        return DataStore.select(entityName, filters, orderBy);
    }

    /** The first match, or null. */
    public DynamicObject queryOne(String fields, QFilter[] filters) {
        DynamicObject[] rows = query(fields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject[] load(String fields, QFilter[] filters) {
        return query(fields, filters);
    }

    /** The record with this primary key, or null. */
    public DynamicObject load(long id) {
        return queryOne(null, new QFilter[] {new QFilter("id", "=", id)});
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query(null, filters);
    }

    public boolean isExists(QFilter filter) {
        return query("id", new QFilter[] {filter}).length > 0;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(entityName);
    }

    public void save(DynamicObject[] objs) {
        commonDomain.save(objs);
    }

    public void save(DynamicObject obj) {
        commonDomain.save(obj);
    }

    public void save(DynamicObjectCollection objs) {
        commonDomain.save(objs.toArray(new DynamicObject[0]));
    }

    /**
     * Makes each given bill the only latest bill of its application file: the other stored bills
     * of the same file get islatest "0", and the bill gets "1". Only the flag is merged into a
     * stored bill, so a partly loaded object loses nothing; a bill not stored yet is stored whole.
     */
    public void updateIslatest(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            long billId = bill.getLong("id");
            long appfileId = bill.getLong("appfile.id");
            if (appfileId != 0L) {
                DynamicObject[] others = query("islatest", new QFilter[] {new QFilter("appfile", "=", appfileId),
                        new QFilter("id", "!=", billId), new QFilter("islatest", "=", "1")});
                for (DynamicObject other : others) {
                    other.set("islatest", "0");
                }
                save(others);
            }
            bill.set("islatest", "1");
            DynamicObject stored = billId == 0L ? null : load(billId);
            if (stored == null) {
                save(bill);
            } else {
                stored.set("islatest", "1");
                save(stored);
            }
        }
    }
}
