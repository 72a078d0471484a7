// Stand-in for the host platform's request context (kd.bos): the current user and organisation of this thread.
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);
    /**
     * Every thread starts as user 1 of organisation 1 here; on the platform these come from the
     * signed-in session.
     */
    private long currUserId = 1L;
    private long orgId = 1L;
    private String requestId = java.util.UUID.randomUUID().toString();

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static RequestContext getOrCreate() {
        return CURRENT.get();
    }

    /** Makes a copy of the given context the current one of this thread (as a worker thread does). */
    public static RequestContext copyAndSet(RequestContext context) {
        RequestContext copy = new RequestContext();
        copy.currUserId = context.currUserId;
        copy.orgId = context.orgId;
        copy.requestId = context.requestId;
        CURRENT.set(copy);
        return copy;
    }

    public String getRequestId() {
        return requestId;
    }

    /** The current user's name from the stored user row (bos_user), or the user id if none is stored. */
    public String getUserName() {
        kd.bos.dataentity.entity.DynamicObject user = kd.bos.devhost.MemoryStore.find(currUserId);
        return user != null && user.get("name") != null ? user.getString("name") : String.valueOf(currUserId);
    }

    public long getCurrUserId() {
        return currUserId;
    }


    public long getOrgId() {
        return orgId;
    }


    public String getUserId() {
        return String.valueOf(currUserId);
    }
}
