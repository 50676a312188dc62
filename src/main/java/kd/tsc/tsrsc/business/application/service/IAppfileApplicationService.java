/*
 * Application service of the application files (tsrsc_appfilesocial).
 */
package kd.tsc.tsrsc.business.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tsc.tsrsc.business.domain.EntityService;

public interface IAppfileApplicationService {

    static IAppfileApplicationService getInstance() {
        return Impl.INSTANCE;
    }

    /** The file with this id, or null. */
    DynamicObject query(String fields, long id);

    /** Full files, never null. */
    DynamicObject[] loadDynamicObjectArray(QFilter[] filters);

    void save(DynamicObject[] appfiles);

    /** The implementation: the shared entity service bound to tsrsc_appfilesocial. */
    final class Impl extends EntityService implements IAppfileApplicationService {

        static final Impl INSTANCE = new Impl();

        private Impl() {
            super("tsrsc_appfilesocial");
        }

        @Override
        public DynamicObject query(String fields, long id) {
            return load(id);
        }
    }
}
