// Stand-in for the host platform's permission service: a plain one that grants every user every right.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.permission.api.HasPermOrgResult;

public final class PermissionServiceHelper {

	private PermissionServiceHelper() {
	}

	/** All orgs are granted; the list holds the stored bos_org ids. */
	public static HasPermOrgResult getAuthorizedBizOrg(long userId, String viewType, String appId, String entity,
			String permItemId) {
		List<Long> orgs = new ArrayList<>();
		for (DynamicObject org : Store.list("bos_org")) {
			orgs.add(org.getLong("id"));
		}
		return new HasPermOrgResult(true, orgs);
	}

	/** 1: granted. */
	public static int checkPermission(Long userId, Long orgId, String appId, String entity, String permItemId) {
		return 1;
	}
}
