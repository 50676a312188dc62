/*
 * Stand-in for the recruitment base application's field mapping scenes; the combined key is the
 * value kept in a mapping's scene field.
 */
package kd.tsc.tsrbd.common.enums;

public enum FieldSceneEnum {

    /** Recruitment data to the onboarding bill. */
    TOHOM("tsrsc_tohom"),

    /** Recruitment data to the HR candidate centre. */
    TOHRC("tsrsc_tohrc");

    private final String combKey;

    FieldSceneEnum(String combKey) {
        this.combKey = combKey;
    }

    public String getCombKey() {
        return combKey;
    }
}
