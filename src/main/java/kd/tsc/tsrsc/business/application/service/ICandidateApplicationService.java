/*
 * Application service of the candidates (tsrsc_candidate). It also hands out the data services of
 * the records kept per candidate or application file: contact information, education rows, work
 * rows and interview evaluations.
 */
package kd.tsc.tsrsc.business.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tsc.tsrsc.business.domain.EntityService;

public interface ICandidateApplicationService {

    static ICandidateApplicationService getInstance() {
        return Impl.INSTANCE;
    }

    /** Full candidates, never null. */
    DynamicObject[] loadDynamicObjectArray(QFilter[] filters);

    /** A new, unsaved candidate. */
    DynamicObject generateEmptyDynamicObject();

    /** Contact information (tsrsc_cancontactinfo), one record per candidate. */
    HRBaseServiceHelper getCancontactInfoDomainService();

    /** Education rows (tsrsc_caneduexp). */
    HRBaseServiceHelper getCaneduexpDomainService();

    /** Work rows (tsrsc_canprework). */
    HRBaseServiceHelper getCanpreworkDomainService();

    /** Interview evaluations (tsrsc_interviewevl), one per application file. */
    HRBaseServiceHelper getInterviewevalDomainService();

    /** The implementation: the shared entity service bound to tsrsc_candidate. */
    final class Impl extends EntityService implements ICandidateApplicationService {

        static final Impl INSTANCE = new Impl();

        private final HRBaseServiceHelper contactInfoService = new HRBaseServiceHelper("tsrsc_cancontactinfo");

        private final HRBaseServiceHelper eduexpService = new HRBaseServiceHelper("tsrsc_caneduexp");

        private final HRBaseServiceHelper preworkService = new HRBaseServiceHelper("tsrsc_canprework");

        private final HRBaseServiceHelper interviewevalService = new HRBaseServiceHelper("tsrsc_interviewevl");

        private Impl() {
            super("tsrsc_candidate");
        }

        @Override
        public HRBaseServiceHelper getCancontactInfoDomainService() {
            return contactInfoService;
        }

        @Override
        public HRBaseServiceHelper getCaneduexpDomainService() {
            return eduexpService;
        }

        @Override
        public HRBaseServiceHelper getCanpreworkDomainService() {
            return preworkService;
        }

        @Override
        public HRBaseServiceHelper getInterviewevalDomainService() {
            return interviewevalService;
        }
    }
}
