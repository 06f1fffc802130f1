package kd.scmc.im.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Tells which entries of inventory balance advice are to be bought through centralized purchasing
 * (advice type F) rather than by the org itself (advice type A). The purchase application knows.
 */
public class GetAdviceType {

	/**
	 * One parameter map per advice entry: entryId, billId, orgId (the balance org), bizType (1
	 * other, 2 demand kind A, 3 demand kind B), material, demandOrg, invOrg (ids, 0 when empty)
	 * and baseQty.
	 */
	public static List<Map<String, Object>> buildCommonParam(List<DynamicObject> adviceEntries, String bizType,
			Object billId, Object orgId) {
		// Entries map one to one, in order, to parameter maps.
		List<Map<String, Object>> params = new ArrayList<>(adviceEntries.size());
		for (DynamicObject entry : adviceEntries) {
			Map<String, Object> param = new HashMap<>(16);
			// The entry's primary key is what the purchase service hands back for covered entries.
			param.put("entryId", entry.getPkValue());
			param.put("billId", billId);
			param.put("orgId", orgId);
			param.put("bizType", bizType);
			param.put("material", entry.getLong("material_id"));
			param.put("demandOrg", entry.getLong("demandorg_id"));
			param.put("invOrg", entry.getLong("invorg_id"));
			param.put("baseQty", entry.getBigDecimal("baseqty"));
			params.add(param);
		}
		return params;
	}

	/** The entry ids (from the parameters) that centralized purchasing covers; empty for no parameters. */
	public static Set<Object> getAdviceType(List<Map<String, Object>> params) {
		// The linked set keeps the service's order and drops repeated ids.
		Set<Object> entryIds = new LinkedHashSet<>();
		// Without parameters the remote call is skipped.
		if (params == null || params.isEmpty()) {
			return entryIds;
		}
		// The purchase service is reached by name through dispatch.
		Object result = DispatchServiceHelper.invokeBizService("scm", "pur", "PurCentralizedService",
				"getCentralizedEntryIds", new Object[] {params});
		// A null or non-collection result means no entry is covered.
		if (result instanceof Collection) {
			entryIds.addAll((Collection<?>) result);
		}
		return entryIds;
	}
}
