// Stand-in for the host platform's request context: the current user, organisation and account of the run.
package kd.bos.context;

public class RequestContext {

	private static final RequestContext GLOBAL = new RequestContext();
	private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

	private String userId = "0";
	private long orgId;
	private String accountId;
	private String requestId;

	public static RequestContext get() {
		RequestContext rc = CURRENT.get();
		return rc == null ? GLOBAL : rc;
	}

	/** Makes a copy of {@code rc} the context of the calling thread. */
	public static RequestContext copyAndSet(RequestContext rc) {
		RequestContext copy = new RequestContext();
		copy.userId = rc.userId;
		copy.orgId = rc.orgId;
		copy.accountId = rc.accountId;
		copy.requestId = rc.requestId;
		CURRENT.set(copy);
		return copy;
	}

	public String getUserId() {
		return userId;
	}

	public long getCurrUserId() {
		return userId == null || userId.isEmpty() ? 0L : Long.parseLong(userId);
	}

	public long getOrgId() {
		return orgId;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	/** Host: set by the runner from the scenario's context. */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/** Host: set by the runner from the scenario's context. */
	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	/** Host: set by the runner from the scenario's context. */
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
}
