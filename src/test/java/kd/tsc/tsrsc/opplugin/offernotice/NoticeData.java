package kd.tsc.tsrsc.opplugin.offernotice;

import static kd.tsc.tsrsc.opplugin.TestData.ORG;
import static kd.tsc.tsrsc.opplugin.TestData.USER;
import static kd.tsc.tsrsc.opplugin.TestData.obj;
import static kd.tsc.tsrsc.opplugin.TestData.put;
import static kd.tsc.tsrsc.opplugin.TestData.ref;
import static kd.tsc.tsrsc.opplugin.TestData.rows;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;
import kd.tsc.tsrsc.opplugin.TestData;

/** Seeding and reading shared by the offer-notice tests. */
final class NoticeData {

    static final String AF = "tsrsc_appfilesocial";

    static final String NOT = "tsrsc_offernotice";

    private NoticeData() {
    }

    /** A stored notice of the file, in ORG, numbered "NT-id", with more fields as key/value pairs. */
    static DynamicObject notice(long id, long appfile, String billstatus, String islatest, Object... more) {
        put(NOT, id, "billno", "NT-" + id, "billstatus", billstatus, "islatest", islatest,
                "appfile", ref(AF, appfile), "org", ref("bos_org", ORG));
        return more.length == 0 ? DataStore.find(id) : put(NOT, id, more);
    }

    /** An entry row of a notice: noticetype, category and its recipients (e-mail or phone). */
    static DynamicObject row(String noticetype, String category, String... recipients) {
        boolean sms = "shortMsg".equals(category);
        return obj("entryentity", "noticetype", noticetype, "category", category,
                sms ? "smsrecipiententry" : "emailrecentry", rows(Arrays.stream(recipients)
                        .map(r -> obj("recipient", sms ? "smsrecipient" : "emailrecipient", r))
                        .toArray(DynamicObject[]::new)));
    }

    /** A data rule of the current user on notices: only notices of this org are visible. */
    static void onlyOrgVisible(long ruleId, long org) {
        put("perm_datarule", ruleId, "user", USER, "entity", NOT,
                "permitem", "47150e89000000ac", "property", "org", "cp", "=", "value", String.valueOf(org));
    }

    /** The stored records of the entity whose field equals the value. */
    static DynamicObject[] where(String entity, String field, Object value) {
        return TestData.select(entity, new QFilter(field, "=", value));
    }
}
