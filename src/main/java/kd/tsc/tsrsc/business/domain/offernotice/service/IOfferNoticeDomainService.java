/*
 * Domain service of the offer notices (tsrsc_offernotice).
 */
package kd.tsc.tsrsc.business.domain.offernotice.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tsc.tsrsc.business.domain.EntityService;

public interface IOfferNoticeDomainService {

    static IOfferNoticeDomainService getInstance() {
        return Impl.INSTANCE;
    }

    /** The first matching notice, or null. */
    DynamicObject queryOne(String fields, QFilter[] filters);

    boolean isExists(QFilter filter);

    /** The implementation: the shared entity service bound to tsrsc_offernotice. */
    final class Impl extends EntityService implements IOfferNoticeDomainService {

        static final Impl INSTANCE = new Impl();

        private Impl() {
            super("tsrsc_offernotice");
        }
    }
}
