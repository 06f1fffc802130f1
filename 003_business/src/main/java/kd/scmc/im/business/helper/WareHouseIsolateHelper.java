/*
 * Finds the warehouses a user may work with. It loads every warehouse setup of the given
 * organizations and keeps the ones whose operator field names the user. Results are deduplicated
 * by warehouse primary key and keep the order in which they were first seen.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 仓库隔离：仓库设置（im_warehousesetup）上的仓管员 operatoruser 可用的仓库
 */
public class WareHouseIsolateHelper {

	/**
	 * 组织下用户为仓管员的仓库；没有时为空
	 */
	public static List<DynamicObject> getWarehouseByUserIdAndOrgId(long userId, List<Long> orgIds) {
		Map<Object, DynamicObject> warehouses = new LinkedHashMap<>(16);
		// A null or empty organization list returns a new empty list without running any query.
		if (orgIds == null || orgIds.isEmpty()) {
			return new ArrayList<>(0);
		}
		DynamicObject[] setups = BusinessDataServiceHelper.load("im_warehousesetup", "id,org,warehouse,operatoruser",
				new QFilter("org", "in", orgIds).toArray());
		for (DynamicObject setup : setups) {
			DynamicObject warehouse = setup.getDynamicObject("warehouse");
			if (warehouse != null && isOperator(setup.get("operatoruser"), userId)) {
				warehouses.putIfAbsent(warehouse.getPkValue(), warehouse);
			}
		}
		return new ArrayList<>(warehouses.values());
	}

	/** 仓管员字段为单个用户或多选用户（行的 fbasedataid） */
	private static boolean isOperator(Object operatorUser, long userId) {
		if (operatorUser instanceof DynamicObject) {
			// Ids are compared as text, so a long user id matches a primary key stored as a Long
			// or as a String.
			return String.valueOf(userId).equals(String.valueOf(((DynamicObject) operatorUser).getPkValue()));
		}
		if (operatorUser instanceof DynamicObjectCollection) {
			for (DynamicObject row : (DynamicObjectCollection) operatorUser) {
				// Multi-select rows carry the user under fbasedataid, and if that property is
				// absent the row itself is tested. The recursive call handles a loaded user
				// object, and the text comparison handles a bare id.
				Object user = row.containsProperty("fbasedataid") ? row.get("fbasedataid") : row;
				if (isOperator(user, userId) || String.valueOf(userId).equals(String.valueOf(user))) {
					return true;
				}
			}
		}
		return false;
	}
}
