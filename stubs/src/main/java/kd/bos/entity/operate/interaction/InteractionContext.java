/*
 * Stand-in for the host platform's pending user confirmation: the question put to the user.
 */
package kd.bos.entity.operate.interaction;

public class InteractionContext {

    private final String message;

    public InteractionContext(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
