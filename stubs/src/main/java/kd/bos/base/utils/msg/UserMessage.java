/*
 * Stand-in for the host platform's catalogue of user messages, looked up by message code.
 * Only the code the callers use is catalogued; an unknown code comes back as itself.
 */
package kd.bos.base.utils.msg;

import java.util.Collections;
import java.util.Map;

public final class UserMessage {

    private static final Map<String, String> MESSAGES = Collections.singletonMap("M00016", "邮箱格式不正确。");

    private UserMessage() {
    }

    public static String getMessage(String code) {
        return MESSAGES.getOrDefault(code, code);
    }
}
