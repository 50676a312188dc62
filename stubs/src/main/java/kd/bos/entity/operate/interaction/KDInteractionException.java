/*
 * Stand-in for the host platform's exception that asks the client for a confirmation; the
 * operation engine turns it into the result's interaction context.
 */
package kd.bos.entity.operate.interaction;

public class KDInteractionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String sponsor;

    private final transient InteractionContext interactionContext;

    public KDInteractionException(String sponsor, InteractionContext interactionContext) {
        super(interactionContext.getMessage());
        this.sponsor = sponsor;
        this.interactionContext = interactionContext;
    }

    public String getSponsor() {
        return sponsor;
    }

    public InteractionContext getInteractionContext() {
        return interactionContext;
    }
}
