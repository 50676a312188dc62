/*
 * Domain service of the partner tenants (tsrsc_partnertenant).
 */
package kd.tsc.tsrsc.business.domain.partner.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tsc.tsrsc.business.domain.EntityService;

public interface IPartnerDomainService {

    static IPartnerDomainService getInstance() {
        return Impl.INSTANCE;
    }

    /** The matching tenants, saveable and never null. */
    DynamicObject[] load(String fields, QFilter[] filters);

    /** The implementation: the shared entity service bound to tsrsc_partnertenant. */
    final class Impl extends EntityService implements IPartnerDomainService {

        static final Impl INSTANCE = new Impl();

        private Impl() {
            super("tsrsc_partnertenant");
        }
    }
}
