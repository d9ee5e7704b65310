// Stand-in for the platform's request context (user, organization, tenant, trace and session ids).
// get() gives the thread's context, else the process-wide one; ThreadPools copies it into its tasks.
package kd.bos.context;

public class RequestContext {
    private static volatile RequestContext global = new RequestContext();
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private long currUserId;
    private String userName;
    private long orgId;
    private String tenantCode;
    private String traceId;
    private String globalSessionId;

    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        return ctx != null ? ctx : global;
    }

    // Host side: makes ctx the process-wide context and this thread's context.
    public static void set(RequestContext ctx) {
        global = ctx == null ? new RequestContext() : ctx;
        CURRENT.set(ctx);
    }

    // Host side (used by ThreadPools): makes ctx this thread's context only; null clears it.
    public static void setThreadContext(RequestContext ctx) {
        if (ctx == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(ctx);
        }
    }

    public RequestContext copy() {
        RequestContext c = new RequestContext();
        c.currUserId = currUserId;
        c.userName = userName;
        c.orgId = orgId;
        c.tenantCode = tenantCode;
        c.traceId = traceId;
        c.globalSessionId = globalSessionId;
        return c;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }
}
