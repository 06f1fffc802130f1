// Stand-in for the purchase application's centralized purchase service: which demand rows centralized purchasing covers.
package kd.bos.host.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Values;
import kd.bos.host.Store;

/**
 * Centralized purchasing scopes are stored as pur_centralizedpur {org, material}: purchases of the
 * org are centralized, for the material only when one is given.
 */
public class PurCentralizedService {

	/** The entryId of each parameter whose org (demandOrg, else orgId) and material a scope covers. */
	public List<Object> getCentralizedEntryIds(List<Map<String, Object>> params) {
		List<Object> ids = new ArrayList<>();
		List<DynamicObject> scopes = Store.list("pur_centralizedpur");
		for (Map<String, Object> p : params) {
			long org = Values.toLong(p.get("demandOrg"));
			if (org == 0L) {
				org = Values.toLong(p.get("orgId"));
			}
			long material = Values.toLong(p.get("material"));
			for (DynamicObject scope : scopes) {
				long scopeMaterial = scope.getLong("material_id");
				if (scope.getLong("org_id") == org && (scopeMaterial == 0L || scopeMaterial == material)) {
					ids.add(p.get("entryId"));
					break;
				}
			}
		}
		return ids;
	}
}
