/*
 * Stand-in for the recruitment base application's string helper.
 */
package kd.tsc.tsrbd.common.util;

public final class StringUtil {

    private StringUtil() {
    }

    /** Whether the text equals any of the candidates; null matches nothing. */
    public static boolean anyMatchStr(String text, String... candidates) {
        if (text == null) {
            return false;
        }
        for (String candidate : candidates) {
            if (text.equals(candidate)) {
                return true;
            }
        }
        return false;
    }

    /** Plain concatenation. */
    public static String appendStr(String... parts) {
        StringBuilder text = new StringBuilder();
        for (String part : parts) {
            text.append(part);
        }
        return text.toString();
    }
}
