/*
 * Stand-in for the host platform's resource manager. There is one language, so a text is its
 * default; loadKDString fills the placeholders {0}, {1}, ... with the arguments.
 */
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String key, String module, Object... args) {
        String result = text;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }

    public static LocaleString getLocaleString(String text, String key, String module) {
        return new LocaleString(text);
    }
}
