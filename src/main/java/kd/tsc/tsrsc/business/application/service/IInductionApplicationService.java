/*
 * Application service of the induction bills (tsrsc_induction).
 */
package kd.tsc.tsrsc.business.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tsc.tsrsc.business.domain.EntityService;

public interface IInductionApplicationService {

    static IInductionApplicationService getInstance() {
        return Impl.INSTANCE;
    }

    /** The matching bills, never null. */
    DynamicObject[] query(String fields, QFilter[] filters);

    /** Full bills, never null. */
    DynamicObject[] loadDynamicObjectArray(QFilter[] filters);

    /** The implementation: the shared entity service bound to tsrsc_induction. */
    final class Impl extends EntityService implements IInductionApplicationService {

        static final Impl INSTANCE = new Impl();

        private Impl() {
            super("tsrsc_induction");
        }
    }
}
