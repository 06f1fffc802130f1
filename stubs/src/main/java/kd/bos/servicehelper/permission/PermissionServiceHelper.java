// Stand-in for the host platform's permission service: answers from the grants of the store (perm_userperm).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * A grant is a {@code perm_userperm} object: {@code user} and {@code org} (references or ids), and
 * optionally {@code viewtype}, {@code app}, {@code entity}, {@code permitem}; a field left empty grants
 * every value. A user with no grant at all keeps every org.
 */
public final class PermissionServiceHelper {

	private static final String GRANT = "perm_userperm";

	private PermissionServiceHelper() {
	}

	/** Every org (all stored bos_org ids) for a user with no grant; else the orgs of the grants that match. */
	public static HasPermOrgResult getAuthorizedBizOrg(long userId, String viewType, String appId, String entity,
			String permItemId) {
		List<DynamicObject> grants = grantsOf(userId);
		List<Long> orgs = new ArrayList<>();
		if (grants.isEmpty()) {
			for (DynamicObject org : Store.list("bos_org")) {
				orgs.add(org.getLong("id"));
			}
			return new HasPermOrgResult(true, orgs);
		}
		for (DynamicObject grant : grants) {
			Long orgId = idOf(grant, "org");
			if (matches(grant, viewType, appId, entity, permItemId) && !orgs.contains(orgId)) {
				orgs.add(orgId);
			}
		}
		return new HasPermOrgResult(false, orgs);
	}

	/** 1: granted (a user with no grant, or a matching grant on the org); 0: not granted. */
	public static int checkPermission(Long userId, Long orgId, String appId, String entity, String permItemId) {
		List<DynamicObject> grants = grantsOf(userId);
		if (grants.isEmpty()) {
			return 1;
		}
		for (DynamicObject grant : grants) {
			if (idOf(grant, "org") == orgId.longValue() && matches(grant, null, appId, entity, permItemId)) {
				return 1;
			}
		}
		return 0;
	}

	private static List<DynamicObject> grantsOf(long userId) {
		List<DynamicObject> grants = new ArrayList<>();
		for (DynamicObject grant : Store.list(GRANT)) {
			if (idOf(grant, "user") == userId) {
				grants.add(grant);
			}
		}
		return grants;
	}

	private static long idOf(DynamicObject grant, String field) {
		Object v = grant.get(field);
		if (v instanceof DynamicObject) {
			v = ((DynamicObject) v).getPkValue();
		}
		return v == null ? 0L : Long.parseLong(String.valueOf(v));
	}

	private static boolean matches(DynamicObject grant, String viewType, String appId, String entity, String permItemId) {
		return same(grant, "viewtype", viewType) && same(grant, "app", appId) && same(grant, "entity", entity)
				&& same(grant, "permitem", permItemId);
	}

	/** An empty grant field, or an argument the caller does not name, matches. */
	private static boolean same(DynamicObject grant, String field, String value) {
		String granted = grant.getString(field);
		return granted == null || granted.isEmpty() || value == null || granted.equals(value);
	}
}
