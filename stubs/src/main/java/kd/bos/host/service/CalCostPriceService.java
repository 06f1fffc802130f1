// Stand-in for cost accounting's cost price service: bill field mappings and cost prices, read from the store.
package kd.bos.host.service;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Values;
import kd.bos.host.Store;

/**
 * The store holds cal_bizbillfieldmap {bizentity, billfieldkey, calfieldkey}: which bill field gives
 * which cost field; and cal_costprice {priceobject, material, price, currency}: the cost price of a
 * material (material master id) for a price object (blank: any).
 */
public class CalCostPriceService {

	/** Per entity: bill field key to cost field key; entities without a mapping are left out. */
	public Map<String, Map<String, String>> getBizBillFields(Set<String> entities) {
		Map<String, Map<String, String>> out = new LinkedHashMap<>();
		for (DynamicObject m : Store.list("cal_bizbillfieldmap")) {
			String entity = m.getString("bizentity");
			if (entities.contains(entity)) {
				out.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(m.getString("billfieldkey"), m.getString("calfieldkey"));
			}
		}
		return out;
	}

	/**
	 * Per entry key of the parameters: {price, currency (id)} of the first stored price of the price
	 * object for the entry's material; entries without a price are left out.
	 */
	public Map<Object, Map<String, Object>> getPrice4ExtSys(String priceObject, Map<Long, Map<String, Object>> priceParam) {
		Map<Object, Map<String, Object>> out = new LinkedHashMap<>();
		for (Map.Entry<Long, Map<String, Object>> e : priceParam.entrySet()) {
			long material = Values.toLong(e.getValue().get("material"));
			for (DynamicObject p : Store.list("cal_costprice")) {
				String object = p.getString("priceobject");
				if (p.getLong("material_id") == material && (object.isEmpty() || object.equals(priceObject))) {
					Map<String, Object> price = new LinkedHashMap<>();
					price.put("price", p.getBigDecimal("price"));
					price.put("currency", p.getLong("currency_id"));
					out.put(e.getKey(), price);
					break;
				}
			}
		}
		return out;
	}
}
