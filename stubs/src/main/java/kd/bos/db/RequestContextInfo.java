// Stand-in for the platform's request info for the database layer: the tenant the scenario names, if any.
package kd.bos.db;

import kd.bos.host.HostContext;

public class RequestContextInfo {

	private final String tenantId;

	private RequestContextInfo(String tenantId) {
		this.tenantId = tenantId;
	}

	/** The request info, or null when the scenario's context names no tenant (context.params.tenantId). */
	public static RequestContextInfo get() {
		Object tenant = HostContext.params().get("tenantId");
		return tenant == null ? null : new RequestContextInfo(tenant.toString());
	}

	public String getTenantId() {
		return tenantId;
	}
}
