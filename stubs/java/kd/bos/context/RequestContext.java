/*
 * Stand-in for the host platform's RequestContext (not the real one), written from this project's callers.
 * Holds the current user and organisation; one context for the whole process, set by the scene (example, tests).
 */
package kd.bos.context;

public class RequestContext {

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

    /** Scene setter: makes (userId, orgId) the current user and organisation. */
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
