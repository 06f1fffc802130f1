// Stand-in for the sales application's service: expands the kit structure of sales bill rows from the store.
package kd.bos.host.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Values;
import kd.bos.host.Store;

/** A kit is a billentry row of a stored sales bill; its component rows name it in kitparententryid. */
public class SalService {

	/**
	 * JSON, per bill entry of the parameters {billEntity, billId, billEntryId}: {kitBaseQty (the
	 * kit row's base quantity), components [{entryId, baseQty}]} of the kit the entry belongs to; a
	 * row outside any kit is a kit of itself. Entries not stored are left out.
	 */
	public String expandKitStructure(List<Map<String, Object>> params) {
		Map<String, Map<String, Object>> out = new LinkedHashMap<>();
		for (Map<String, Object> p : params) {
			DynamicObject bill = p.get("billEntity") == null ? null : Store.get((String) p.get("billEntity"), p.get("billId"));
			if (bill == null) {
				continue;
			}
			long entryId = Values.toLong(p.get("billEntryId"));
			List<DynamicObject> rows = bill.getDynamicObjectCollection("billentry");
			DynamicObject entry = find(rows, entryId);
			if (entry == null) {
				continue;
			}
			long parentId = entry.getLong("kitparententryid");
			DynamicObject kit = parentId == 0L ? entry : find(rows, parentId);
			List<DynamicObject> parts = new ArrayList<>();
			for (DynamicObject row : rows) {
				if (row.getLong("kitparententryid") == kit.getLong("id")) {
					parts.add(row);
				}
			}
			if (parts.isEmpty()) {
				parts.add(kit);
			}
			List<Map<String, Object>> components = new ArrayList<>();
			for (DynamicObject row : parts) {
				Map<String, Object> c = new LinkedHashMap<>();
				c.put("entryId", row.getLong("id"));
				c.put("baseQty", row.getBigDecimal("baseqty"));
				components.add(c);
			}
			Map<String, Object> structure = new LinkedHashMap<>();
			structure.put("kitBaseQty", kit.getBigDecimal("baseqty"));
			structure.put("components", components);
			out.put(String.valueOf(entryId), structure);
		}
		return JSON.toJSONString(out);
	}

	private static DynamicObject find(List<DynamicObject> rows, long id) {
		for (DynamicObject row : rows) {
			if (row.getLong("id") == id) {
				return row;
			}
		}
		return null;
	}
}
