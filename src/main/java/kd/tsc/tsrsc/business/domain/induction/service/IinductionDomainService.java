/*
 * Domain service of the induction bills (tsrsc_induction): reads by filter, existence checks and
 * direct saves, without plug-ins or validators.
 */
package kd.tsc.tsrsc.business.domain.induction.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tsc.tsrsc.business.domain.EntityService;

public interface IinductionDomainService {

    static IinductionDomainService getInstance() {
        return Impl.INSTANCE;
    }

    /** The matching bills, never null. */
    DynamicObject[] query(String fields, QFilter[] filters);

    /** As query, ordered by "field [desc]". */
    DynamicObject[] query(String fields, QFilter[] filters, String orderBy);

    /** The first matching bill, or null. */
    DynamicObject queryOne(String fields, QFilter[] filters);

    boolean isExists(QFilter filter);

    void save(DynamicObject[] bills);

    void save(DynamicObject bill);

    /** The implementation: the shared entity service bound to tsrsc_induction. */
    final class Impl extends EntityService implements IinductionDomainService {

        static final Impl INSTANCE = new Impl();

        private Impl() {
            super("tsrsc_induction");
        }
    }
}
