/*
 * Stand-in for the onboarding application's view types of an onboarding bill; the code is stored
 * in its viewtype field.
 */
package kd.sdk.hr.hom.common.enums;

public enum ViewTypeEnum {

    /** Re-hire of a former employee. */
    AGAIN("1"),

    /** Routine onboarding. */
    ROUTINE("0");

    private final String code;

    ViewTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
