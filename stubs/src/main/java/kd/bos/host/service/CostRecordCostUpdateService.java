// Stand-in for cost accounting's cost record service: the costs recorded for bill entries, read from the store.
package kd.bos.host.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Values;
import kd.bos.host.Store;

/**
 * Cost records are stored as cal_costrecord {bizentitynumber, bizbillentryid, costaccount, and the
 * cost fields, e.g. actualcost, unitactualcost}.
 */
public class CostRecordCostUpdateService {

	/**
	 * The records of the entity's entries (bizbillentryids), of the cost account when one is given
	 * (costaccountids), each as {bizbillentryid, cost fields...}.
	 */
	public List<Map<String, Object>> getRecordCost(Map<String, Object> param) {
		String entity = (String) param.get("bizentitynumber");
		Collection<?> entryIds = (Collection<?>) param.get("bizbillentryids");
		Object costAccount = param.get("costaccountids");
		List<Map<String, Object>> out = new ArrayList<>();
		for (DynamicObject r : Store.list("cal_costrecord")) {
			boolean entry = false;
			for (Object id : entryIds) {
				entry |= Values.toLong(id) == r.getLong("bizbillentryid");
			}
			if (!entity.equals(r.getString("bizentitynumber")) || !entry
					|| (costAccount != null && Values.toLong(costAccount) != r.getLong("costaccount_id"))) {
				continue;
			}
			Map<String, Object> row = new LinkedHashMap<>();
			for (Map.Entry<String, Object> v : r.values().entrySet()) {
				String key = v.getKey();
				if (!"id".equals(key) && !"bizentitynumber".equals(key) && !key.startsWith("costaccount")) {
					row.put(key, "bizbillentryid".equals(key) ? (Object) r.getLong(key) : v.getValue());
				}
			}
			out.add(row);
		}
		return out;
	}
}
