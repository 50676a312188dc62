/*
 * Stand-in for the host platform's request context: the current user and organization, one for
 * the whole run. The runner and the tests choose them with set().
 */
package kd.bos.context;

public final class RequestContext {

    private static volatile RequestContext current = new RequestContext(0L, 0L);

    private final long userId;

    private final long orgId;

    private RequestContext(long userId, long orgId) {
        this.userId = userId;
        this.orgId = orgId;
    }

    public static RequestContext get() {
        return current;
    }

    public static void set(long userId, long orgId) {
        current = new RequestContext(userId, orgId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public long getOrgId() {
        return orgId;
    }
}
