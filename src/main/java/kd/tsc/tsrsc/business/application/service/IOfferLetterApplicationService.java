/*
 * Application service of the offer-letter links. Each offer notice has at most one link record
 * (tsrsc_offerletterlink: offernotice, the notice id; invaliddate, from when the link no longer
 * opens the offer letter).
 */
package kd.tsc.tsrsc.business.application.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tsc.tsrsc.business.domain.EntityService;

public interface IOfferLetterApplicationService {

    static IOfferLetterApplicationService getInstance() {
        return Impl.INSTANCE;
    }

    /**
     * Puts the invalid date into the notice's offer-letter link, creating the link record when
     * the notice has none, so the link stops being valid from that date. Returns the stored link.
     */
    DynamicObject getOfferLetterLinkCustomParam(long noticeId, Date invalidDate);

    /** The implementation: the shared entity service bound to tsrsc_offerletterlink. */
    final class Impl extends EntityService implements IOfferLetterApplicationService {

        static final Impl INSTANCE = new Impl();

        private Impl() {
            super("tsrsc_offerletterlink");
        }

        @Override
        public DynamicObject getOfferLetterLinkCustomParam(long noticeId, Date invalidDate) {
            DynamicObject link = queryOne("offernotice,invaliddate", new QFilter[] {new QFilter("offernotice", "=", noticeId)});
            if (link == null) {
                link = generateEmptyDynamicObject();
                link.set("offernotice", noticeId);
            }
            link.set("invaliddate", invalidDate);
            save(link);
            return link;
        }
    }
}
