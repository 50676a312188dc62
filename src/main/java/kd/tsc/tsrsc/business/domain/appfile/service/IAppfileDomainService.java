/*
 * Domain service of the application files (tsrsc_appfilesocial): reads by filter and writes the
 * given files at once, without plug-ins or validators.
 */
package kd.tsc.tsrsc.business.domain.appfile.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.tsc.tsrsc.business.domain.EntityService;

public interface IAppfileDomainService {

    static IAppfileDomainService getInstance() {
        return Impl.INSTANCE;
    }

    /** The matching files, never null. */
    DynamicObject[] query(String fields, QFilter[] filters);

    /** The first matching file, or null; fields may be null. */
    DynamicObject queryOne(String fields, QFilter[] filters);

    void save(DynamicObjectCollection appfiles);

    /** The implementation: the shared entity service bound to tsrsc_appfilesocial. */
    final class Impl extends EntityService implements IAppfileDomainService {

        static final Impl INSTANCE = new Impl();

        private Impl() {
            super("tsrsc_appfilesocial");
        }
    }
}
