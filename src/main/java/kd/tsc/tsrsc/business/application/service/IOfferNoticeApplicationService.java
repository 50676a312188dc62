/*
 * Application service of the offer notices (tsrsc_offernotice): reads, direct saves, the upkeep of
 * the islatest flag, sending a notice through the message centre and recording its acceptance.
 */
package kd.tsc.tsrsc.business.application.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.tsc.tsrsc.business.domain.EntityService;

public interface IOfferNoticeApplicationService {

    static IOfferNoticeApplicationService getInstance() {
        return Impl.INSTANCE;
    }

    /** The matching notices, never null. */
    DynamicObject[] query(String fields, QFilter[] filters);

    /** As query, ordered by "field [desc]". */
    DynamicObject[] query(String fields, QFilter[] filters, String orderBy);

    /** The first matching notice, or null. */
    DynamicObject queryOne(String fields, QFilter[] filters);

    /** The full notice with this id, or null. */
    DynamicObject load(long id);

    /** Full notices, never null. */
    DynamicObject[] loadDynamicObjectArray(QFilter[] filters);

    void save(DynamicObject notice);

    /** Makes each notice the only latest notice of its application file, and stores that. */
    void updateIslatest(DynamicObject[] notices);

    /**
     * Sends a sent notice (state I) as one message-centre message, from its sender, to the
     * candidate's phone and e-mail and to the recipients of its enabled entry rows.
     */
    void sendOffer(List<Long> variableIds, Map<String, String> labelVariableMap, DynamicObject notice);

    /** Records a reply to the notice; the caller passes 1, acceptance (state J). */
    void offerAccept(DynamicObject notice, int replyType);

    /** The implementation: the shared entity service bound to tsrsc_offernotice. */
    final class Impl extends EntityService implements IOfferNoticeApplicationService {

        static final Impl INSTANCE = new Impl();

        private static final String ACCEPTED = "J";

        private Impl() {
            super("tsrsc_offernotice");
        }

        /**
         * An entry row is enabled by the header flag of its kind: noticecopiedperson for
         * noticetype "1", else noticecheckinperson. "shortMsg" rows go by SMS, the others by
         * e-mail with their cc persons. The message tag carries the recipients and, for each
         * label of the scene whose variable is a field of the notice, the label and the value.
         * The variable ids are not needed, since the label map already names the variables.
         */
        @Override
        public void sendOffer(List<Long> variableIds, Map<String, String> labelVariableMap, DynamicObject notice) {
            List<String> phones = new ArrayList<>();
            List<String> emails = new ArrayList<>();
            List<String> ccs = new ArrayList<>();
            addText(phones, notice.getString("sendphone"));
            addText(emails, notice.getString("sendemail"));
            boolean copiedPerson = notice.getBoolean("noticecopiedperson");
            boolean checkinPerson = notice.getBoolean("noticecheckinperson");
            for (DynamicObject row : notice.getDynamicObjectCollection("entryentity")) {
                if (!("1".equals(row.getString("noticetype")) ? copiedPerson : checkinPerson)) {
                    continue;
                }
                if ("shortMsg".equals(row.getString("category"))) {
                    addRows(phones, row, "smsrecipiententry", "smsrecipient");
                } else {
                    addRows(emails, row, "emailrecentry", "emailrecipient");
                    addRows(ccs, row, "emailccpersonentry", "emailccperson");
                }
            }
            StringBuilder text = new StringBuilder("sms: ").append(String.join(",", phones))
                    .append("\nemail: ").append(String.join(",", emails))
                    .append("\ncc: ").append(String.join(",", ccs));
            labelVariableMap.forEach((label, variable) -> {
                String value = variable == null ? null : notice.getString(variable);
                if (value != null) {
                    text.append('\n').append(label).append(": ").append(value);
                }
            });
            Date sendTime = notice.getDate("sendtime");
            MessageInfo messageInfo = new MessageInfo();
            messageInfo.setType("message");
            messageInfo.setUserIds(new ArrayList<>());
            messageInfo.setSenderId(notice.getLong("sendperson.id"));
            messageInfo.setSendTime(sendTime != null ? sendTime : new Date());
            messageInfo.setMessageTag(new LocaleString(text.toString()));
            messageInfo.setTemplateNumber("tsrsc_sendoffer");
            messageInfo.setEntityNumber(getEntityName());
            messageInfo.setBizDataId(notice.getLong("id"));
            MessageCenterServiceHelper.sendMessage(messageInfo);
        }

        private static void addRows(List<String> target, DynamicObject row, String entry, String field) {
            for (DynamicObject recipient : row.getDynamicObjectCollection(entry)) {
                addText(target, recipient.getString(field));
            }
        }

        private static void addText(List<String> target, String text) {
            if (text != null && !text.trim().isEmpty() && !target.contains(text.trim())) {
                target.add(text.trim());
            }
        }

        /** Stores state J on a notice that does not hold it yet. */
        @Override
        public void offerAccept(DynamicObject notice, int replyType) {
            if (!ACCEPTED.equals(notice.getString("billstatus"))) {
                notice.set("billstatus", ACCEPTED);
                save(notice);
            }
        }
    }
}
