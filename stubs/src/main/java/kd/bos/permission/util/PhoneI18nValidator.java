/*
 * Stand-in for the host platform's international phone number check. Spaces, hyphens and
 * brackets are ignored. A number with "+" and a country code must have 8 to 15 digits (mainland
 * China "+86" numbers: a mobile number after it); a number without one must be an 11-digit
 * mainland mobile number. getErrorMsg() is blank when the number is valid.
 */
package kd.bos.permission.util;

public class PhoneI18nValidator {

    private static final String MOBILE = "1[3-9]\\d{9}";

    private final String errorMsg;

    public PhoneI18nValidator(String phone, boolean mobileOnly) {
        String number = phone == null ? "" : phone.replaceAll("[\\s\\-()]", "");
        if (number.isEmpty()) {
            errorMsg = "手机号码不能为空。";
        } else if (!number.matches("\\+?\\d+")) {
            errorMsg = "手机号码只能包含数字和国际区号前的“+”：" + phone;
        } else if (number.startsWith("+86") ? !number.substring(3).matches(MOBILE)
                : number.startsWith("+") ? !number.matches("\\+\\d{8,15}")
                : !number.matches(MOBILE)) {
            errorMsg = "手机号码格式不正确：" + phone;
        } else {
            errorMsg = "";
        }
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
