/*
 * Sums the real-time inventory balances that match caller-supplied dimension values into a single
 * result row.
 */
package kd.scmc.im.business.helper.api;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 即时库存（im_inv_realbalance）查询
 */
public class InvRealAccQueryService {

	private static final String REAL_BALANCE = "im_inv_realbalance";

	/**
	 * 按维度查即时库存的合计数量。
	 *
	 * @param params data：维度字段 -> 值（基础资料为id），为 Map 或其 JSON 文本
	 * @return 有库存时一行 {baseqty 基本数量, avbbaseqty 可用基本数量（没有可用量字段时为基本数量减锁定量 lockbaseqty）, qty 数量}，
	 *         没有时为空
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> invAccQueryExtForInner(Map<String, Object> params) {
		List<Map<String, Object>> result = new ArrayList<>(1);
		Object data = params == null ? null : params.get("data");
		// data may be a Map, which is used as it is, or any other object whose text is parsed as
		// JSON. If data is absent there are no filters, so every balance record is loaded and
		// summed.
		Map<String, Object> dims = data instanceof Map ? (Map<String, Object>) data
				: data == null ? new HashMap<String, Object>(0) : JSON.parseObject(data.toString());
		List<QFilter> filters = new ArrayList<>(dims.size());
		for (Map.Entry<String, Object> dim : dims.entrySet()) {
			filters.add(new QFilter(dim.getKey(), "=", dim.getValue()));
		}
		DynamicObject[] balances = BusinessDataServiceHelper.load(REAL_BALANCE, "baseqty,avbbaseqty,lockbaseqty,qty",
				filters.toArray(new QFilter[0]));
		// When no record matches, the method returns an empty list rather than a row of zeros.
		if (balances.length == 0) {
			return result;
		}
		BigDecimal baseQty = BigDecimal.ZERO;
		BigDecimal avbBaseQty = BigDecimal.ZERO;
		BigDecimal qty = BigDecimal.ZERO;
		for (DynamicObject balance : balances) {
			baseQty = baseQty.add(balance.getBigDecimal("baseqty"));
			qty = qty.add(balance.getBigDecimal("qty"));
			// Available quantity falls back record by record. For example, baseqty 10 and
			// lockbaseqty 3 with no available value adds 7, while a record that has an available
			// value adds that value unchanged.
			avbBaseQty = avbBaseQty.add(balance.get("avbbaseqty") != null ? balance.getBigDecimal("avbbaseqty")
					: balance.getBigDecimal("baseqty").subtract(balance.getBigDecimal("lockbaseqty")));
		}
		Map<String, Object> row = new HashMap<>(4);
		row.put("baseqty", baseQty);
		row.put("avbbaseqty", avbBaseQty);
		row.put("qty", qty);
		result.add(row);
		return result;
	}
}
