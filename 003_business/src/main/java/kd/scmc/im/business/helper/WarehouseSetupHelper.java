/*
 * Keeps the material default-warehouse records in step with warehouse setups. loadMaterialEntryMap
 * takes a snapshot of the stored material rows of each setup. syncDefaultWarehouse then compares
 * that snapshot with the setups in hand and deletes default-warehouse records for materials or
 * groups that are no longer listed. The snapshot has to be read from storage before the change is
 * saved, or the comparison finds nothing removed.
 */
package kd.scmc.im.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 仓库设置与默认仓库（im_materdefaultwh）的同步
 */
public class WarehouseSetupHelper {

	private static final String DEFAULT_WAREHOUSE = "im_materdefaultwh";

	/**
	 * 已保存的仓库设置的物料分录：仓库设置id -> （"m物料主数据id" 或 "g物料分类id" -> 分录id）
	 */
	public static Map<Long, Map<String, Long>> loadMaterialEntryMap(List<Object> pkIds) {
		// Each loaded setup maps to its prefixed material and group keys, and ids that fail to
		// load simply have no entry.
		Map<Long, Map<String, Long>> result = new HashMap<>(16);
		DynamicObject[] setups = BusinessDataServiceHelper.load("im_warehousesetup",
				"id,materialentity.id,materialentity.materialmasterid,materialentity.materialgrpnumber",
				new QFilter("id", "in", pkIds).toArray());
		for (DynamicObject setup : setups) {
			result.put((Long) setup.getPkValue(), getMaterialEntryKeys(setup));
		}
		return result;
	}

	/**
	 * 仓库设置中去掉的物料（或物料分类），不能再以该仓库为默认仓库：删除其组织下以该仓库为默认仓库的设置。
	 * isSave 为 false（仓库设置删除）时删除以该仓库为默认仓库的全部设置
	 */
	public static void syncDefaultWarehouse(DynamicObject[] warehouseSetups, Map<Long, Map<String, Long>> materialEntryMap,
			boolean isSave) {
		for (DynamicObject setup : warehouseSetups) {
			DynamicObject org = setup.getDynamicObject("org");
			DynamicObject warehouse = setup.getDynamicObject("warehouse");
			// A setup with no organization or no warehouse cannot build a delete filter and is
			// skipped.
			if (org == null || warehouse == null) {
				continue;
			}
			if (!isSave) {
				DeleteServiceHelper.delete(DEFAULT_WAREHOUSE, new QFilter("org", "=", org.getPkValue())
						.and("defaultwarehouse", "=", warehouse.getPkValue()).toArray());
				continue;
			}
			// If there is no snapshot for this setup, or no map at all, nothing is deleted on
			// save.
			Map<String, Long> oldKeys = materialEntryMap == null ? null : materialEntryMap.get(setup.getPkValue());
			if (oldKeys == null) {
				continue;
			}
			Map<String, Long> newKeys = getMaterialEntryKeys(setup);
			for (String key : oldKeys.keySet()) {
				if (newKeys.containsKey(key)) {
					continue;
				}
				// The key prefix picks the field, and the rest of the key is parsed as the id. For
				// example, "m1001" filters materialmasterid 1001 and "g7" filters
				// materialgrpnumber 7.
				String field = key.startsWith("m") ? "materialmasterid" : "materialgrpnumber";
				QFilter filter = new QFilter("org", "=", org.getPkValue())
						.and("defaultwarehouse", "=", warehouse.getPkValue())
						.and(field, "=", Long.valueOf(key.substring(1)));
				DeleteServiceHelper.delete(DEFAULT_WAREHOUSE, filter.toArray());
			}
		}
	}

	private static Map<String, Long> getMaterialEntryKeys(DynamicObject setup) {
		Map<String, Long> keys = new HashMap<>(16);
		for (DynamicObject entry : setup.getDynamicObjectCollection("materialentity")) {
			DynamicObject material = entry.getDynamicObject("materialmasterid");
			DynamicObject group = entry.getDynamicObject("materialgrpnumber");
			Long entryId = entry.getLong("id");
			// One row may set both a material and a group, giving two keys with the same entry id.
			// The sync uses only the keys, and the entry id values are carried for callers.
			if (material != null) {
				keys.put("m" + material.getPkValue(), entryId);
			}
			if (group != null) {
				keys.put("g" + group.getPkValue(), entryId);
			}
		}
		return keys;
	}
}
