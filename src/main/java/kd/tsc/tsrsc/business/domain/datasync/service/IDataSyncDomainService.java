/*
 * Domain service of the resume synchronisation records (tsrsc_datasync).
 */
package kd.tsc.tsrsc.business.domain.datasync.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tsc.tsrsc.business.domain.EntityService;

public interface IDataSyncDomainService {

    static IDataSyncDomainService getInstance() {
        return Impl.INSTANCE;
    }

    /** A new, unsaved record. */
    DynamicObject generateEmptyDynamicObject();

    /** The implementation: the shared entity service bound to tsrsc_datasync. */
    final class Impl extends EntityService implements IDataSyncDomainService {

        static final Impl INSTANCE = new Impl();

        private Impl() {
            super("tsrsc_datasync");
        }
    }
}
