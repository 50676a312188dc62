/*
 * Application service of the offer applications (tsrsc_offer): reads, direct saves and the upkeep of
 * the islatest flag, which marks the one current offer of an application file.
 */
package kd.tsc.tsrsc.business.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tsc.tsrsc.business.domain.EntityService;

public interface IOfferApplicationService {

    static IOfferApplicationService getInstance() {
        return Impl.INSTANCE;
    }

    /** The matching offers, never null. */
    DynamicObject[] query(String fields, QFilter[] filters);

    /** As query, ordered by "field [desc]". */
    DynamicObject[] query(String fields, QFilter[] filters, String orderBy);

    /** Full offers, never null. */
    DynamicObject[] loadDynamicObjectArray(QFilter[] filters);

    void save(DynamicObject[] offers);

    /** Makes each offer the only latest offer of its application file, and stores that. */
    void updateIslatest(DynamicObject[] offers);

    /** The implementation: the shared entity service bound to tsrsc_offer. */
    final class Impl extends EntityService implements IOfferApplicationService {

        static final Impl INSTANCE = new Impl();

        private Impl() {
            super("tsrsc_offer");
        }
    }
}
