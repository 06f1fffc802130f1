/*
 * Looks up warehouse data for organizations and bills. It returns the enabled warehouse ids of an
 * organization, the location ids of each warehouse taken from its location entry, and the setups
 * of the warehouses a bill's rows use. The location lookup maps each caller key to a Long so the
 * query can filter by id, then maps each returned row back to the caller's original key. The setup
 * lookup gathers ids from the rows first, adding after-adjustment rows for three bill types, and
 * then runs one load.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 仓库：组织的仓库设置（im_warehousesetup）与仓库的仓位（bd_warehouse.entryentity.location）
 */
public class WarehouseHelper {

	/**
	 * 组织下已启用（startstatus = "B"）的仓库id
	 */
	public static Long[] getAllWarehouseIDs(Long orgId) {
		// A linked set drops repeated warehouses and keeps the query order.
		Set<Long> ids = new LinkedHashSet<>(16);
		QFilter filter = new QFilter("org", "=", orgId).and("startstatus", "=", "B");
		for (DynamicObject row : QueryServiceHelper.query("im_warehousesetup", "warehouse", filter.toArray())) {
			ids.add(row.getLong("warehouse"));
		}
		return ids.toArray(new Long[0]);
	}

	/**
	 * 仓库的仓位id
	 */
	public static List<Long> getLocationIds(Object warehouseId) {
		Set<Object> ids = new HashSet<>(1);
		ids.add(warehouseId);
		// The single id is wrapped in a set so the batch lookup can be reused, and the result is
		// read back under the same object.
		List<Long> locationIds = getWarehouseAndLocationIds(ids).get(warehouseId);
		return locationIds == null ? new ArrayList<>(0) : locationIds;
	}

	/**
	 * 各仓库的仓位id，按传入的仓库主键；没有仓位的仓库为空列表
	 */
	public static Map<Object, List<Long>> getWarehouseAndLocationIds(Set<Object> warehouseIds) {
		// Every requested warehouse gets an empty list up front, so a warehouse with no locations
		// still appears in the result.
		Map<Object, List<Long>> result = new HashMap<>(warehouseIds.size());
		Map<Long, Object> keys = new HashMap<>(warehouseIds.size());
		for (Object warehouseId : warehouseIds) {
			result.put(warehouseId, new ArrayList<>(16));
			// Long.valueOf(String.valueOf(...)) accepts Long, Integer or numeric String keys
			// alike. For example, key "42" is stored as Long 42 mapping back to "42", so results
			// land under the caller's own key. Each key must read as a whole number.
			keys.put(Long.valueOf(String.valueOf(warehouseId)), warehouseId);
		}
		if (warehouseIds.isEmpty()) {
			return result;
		}
		QFilter filter = new QFilter("id", "in", keys.keySet());
		for (DynamicObject row : QueryServiceHelper.query("bd_warehouse", "id,entryentity.location", filter.toArray())) {
			// The query returns one row per location entry, so a warehouse with three locations
			// gives three rows. A location of 0 is treated as none and skipped, and repeats are
			// not added twice.
			long locationId = row.getLong("entryentity.location");
			List<Long> locationIds = result.get(keys.get(row.getLong("id")));
			if (locationId != 0L && locationIds != null && !locationIds.contains(locationId)) {
				locationIds.add(locationId);
			}
		}
		return result;
	}

	/**
	 * 组织下分录所用仓库的仓库设置，按仓库id
	 *
	 * @param col          分录行（或一组单据行）
	 * @param warehouseKey 行上的仓库字段
	 */
	public static Map<Long, DynamicObject> getAllWarehouseSetup(Long orgId, DynamicObjectCollection col,
			String warehouseKey) {
		return getAllWarehouseSetup(orgId, col, warehouseKey, null);
	}

	/**
	 * 同上；组装单、拆卸单、形态转换单还含调整后分录（afterentity）的仓库（字段名加后缀 1）
	 */
	public static Map<Long, DynamicObject> getAllWarehouseSetup(Long orgId, DynamicObjectCollection col,
			String warehouseKey, String entityName) {
		// Only these three bill types read the afterentity collection. For any other type, or a
		// null entityName, the suffixed field is never touched.
		boolean hasAfterEntry = "im_assembbill".equals(entityName) || "im_disassemblebill".equals(entityName)
				|| "im_adjustbill".equals(entityName);
		Set<Long> warehouseIds = new HashSet<>(16);
		for (DynamicObject row : col) {
			addWarehouseId(warehouseIds, row.getDynamicObject(warehouseKey));
			if (hasAfterEntry) {
				for (DynamicObject after : row.getDynamicObjectCollection("afterentity")) {
					// The after-entry warehouse field uses the same key with 1 appended, so
					// "warehouse" becomes "warehouse1".
					addWarehouseId(warehouseIds, after.getDynamicObject(warehouseKey + "1"));
				}
			}
		}
		Map<Long, DynamicObject> result = new HashMap<>(warehouseIds.size());
		if (warehouseIds.isEmpty()) {
			return result;
		}
		QFilter filter = new QFilter("org", "=", orgId).and("warehouse", "in", warehouseIds);
		DynamicObject[] setups = BusinessDataServiceHelper.load("im_warehousesetup",
				"id,org,warehouse,startstatus,initstatus,materialentity.materialmasterid,materialentity.materialgrpnumber",
				filter.toArray());
		for (DynamicObject setup : setups) {
			// Results are keyed by warehouse id. If two setups of the organization share a
			// warehouse, the one loaded later replaces the earlier one.
			result.put((Long) setup.getDynamicObject("warehouse").getPkValue(), setup);
		}
		return result;
	}

	private static void addWarehouseId(Set<Long> warehouseIds, DynamicObject warehouse) {
		if (warehouse != null) {
			warehouseIds.add((Long) warehouse.getPkValue());
		}
	}
}
