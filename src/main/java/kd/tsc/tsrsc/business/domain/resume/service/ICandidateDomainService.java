/*
 * Domain service of the candidates (tsrsc_candidate).
 */
package kd.tsc.tsrsc.business.domain.resume.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tsc.tsrsc.business.domain.EntityService;

public interface ICandidateDomainService {

    static ICandidateDomainService getInstance() {
        return Impl.INSTANCE;
    }

    /** The first matching candidate, or null; fields may be null. */
    DynamicObject queryOne(String fields, QFilter[] filters);

    /** The implementation: the shared entity service bound to tsrsc_candidate. */
    final class Impl extends EntityService implements ICandidateDomainService {

        static final Impl INSTANCE = new Impl();

        private Impl() {
            super("tsrsc_candidate");
        }
    }
}
