/*
 * Domain service of the offer applications (tsrsc_offer).
 */
package kd.tsc.tsrsc.business.domain.offer.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tsc.tsrsc.business.domain.EntityService;

public interface IOfferDomainService {

    static IOfferDomainService getInstance() {
        return Impl.INSTANCE;
    }

    /** The first matching offer, or null; fields may be null. */
    DynamicObject queryOne(String fields, QFilter[] filters);

    boolean isExists(QFilter filter);

    /** The implementation: the shared entity service bound to tsrsc_offer. */
    final class Impl extends EntityService implements IOfferDomainService {

        static final Impl INSTANCE = new Impl();

        private Impl() {
            super("tsrsc_offer");
        }
    }
}
