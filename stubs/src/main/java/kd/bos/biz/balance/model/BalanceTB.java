// Stand-in for the platform's balance table: the columns of a balance entity, told apart by data type.
package kd.bos.biz.balance.model;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.balance.BizDataType;
import kd.bos.host.Store;

public class BalanceTB {

	private final Map<String, BizDataType> cols = new LinkedHashMap<>();

	private BalanceTB() {
	}

	/**
	 * The balance table of the entity, from its rows in the store: a column holding numbers is a
	 * measure, any other column (and id) a dimension.
	 */
	public static BalanceTB getBalanceTB(String balanceEntity) {
		BalanceTB tb = new BalanceTB();
		for (DynamicObject row : Store.list(balanceEntity)) {
			for (Map.Entry<String, Object> e : row.values().entrySet()) {
				String key = e.getKey();
				boolean measure = e.getValue() instanceof Number && !"id".equals(key) && !key.endsWith("_id");
				if (measure) {
					tb.cols.put(key, BizDataType.MT);
				} else {
					tb.cols.putIfAbsent(key, BizDataType.DIM);
				}
			}
		}
		return tb;
	}

	public Set<String> getColsByDataType(BizDataType[] types) {
		Set<String> out = new LinkedHashSet<>();
		for (Map.Entry<String, BizDataType> e : cols.entrySet()) {
			for (BizDataType t : types) {
				if (e.getValue() == t) {
					out.add(e.getKey());
				}
			}
		}
		return out;
	}
}
