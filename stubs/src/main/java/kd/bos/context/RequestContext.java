// Stand-in for the host platform's request context: the current user and request of the run.
package kd.bos.context;

public class RequestContext {

	private static final RequestContext GLOBAL = new RequestContext();
	private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

	private String userId = "0";
	private String requestId;

	public static RequestContext get() {
		RequestContext rc = CURRENT.get();
		return rc == null ? GLOBAL : rc;
	}

	/** Makes a copy of {@code rc} the context of the calling thread. */
	public static RequestContext copyAndSet(RequestContext rc) {
		RequestContext copy = new RequestContext();
		copy.userId = rc.userId;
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
}
