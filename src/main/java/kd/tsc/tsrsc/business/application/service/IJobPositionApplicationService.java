/*
 * Application service of the job positions (tsrsc_jobposition).
 */
package kd.tsc.tsrsc.business.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tsc.tsrsc.business.domain.EntityService;

public interface IJobPositionApplicationService {

    static IJobPositionApplicationService getInstance() {
        return Impl.INSTANCE;
    }

    /** The matching positions, references loaded as objects, never null. */
    DynamicObject[] query(String fields, QFilter[] filters);

    /** The implementation: the shared entity service bound to tsrsc_jobposition. */
    final class Impl extends EntityService implements IJobPositionApplicationService {

        static final Impl INSTANCE = new Impl();

        private Impl() {
            super("tsrsc_jobposition");
        }
    }
}
