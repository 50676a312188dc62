/*
 * Induction statuses stored in inductionstatus of tsrsc_induction. That field also holds the bill
 * statuses A to L copied from billstatus, so NOCHECK, SUBMIT and REJECTTOSUBMIT share their codes
 * with the bill statuses H, B and D, and the induction-only statuses use codes from M on.
 */
package kd.tsc.tsrsc.common.emnus;

public enum InductionStatusEnum {

    /** Submitted. */
    SUBMIT("B"),
    /** Rejected for resubmission. */
    REJECTTOSUBMIT("D"),
    /** Effective without approval. */
    NOCHECK("H"),
    /** Start of onboarding in progress. */
    INITEMPING("M"),
    /** Onboarding started. */
    INITEMPSUC("N"),
    /** Start of onboarding failed. */
    INITEMPFAIL("O"),
    /** Employed. */
    BEENEMP("P"),
    /** Registered. */
    BEENREG("Q"),
    /** Left. */
    LEVELOFFICE("R"),
    /** Onboarding cancelled. */
    CANCLEEMP("S");

    private final String value;

    InductionStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
