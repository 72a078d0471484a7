// Stand-in for the host platform's request context (kd.bos): the current user and organisation of this thread.
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);
    private long currUserId = 1L;
    private long orgId = 1L;
    private String accountId = "devhost";
    private String lang = "zh_CN";

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static RequestContext getOrCreate() {
        return CURRENT.get();
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getLang() {
        return lang;
    }
}
