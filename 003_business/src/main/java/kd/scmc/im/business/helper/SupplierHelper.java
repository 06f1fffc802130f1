/*
 * Picks one address from a supplier's address rows, skipping invalid rows and preferring a row
 * flagged as default.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 供应商
 */
public class SupplierHelper {

	/**
	 * 供应商地址分录（entry_address）中有效（invalid 为否）的默认地址（isdefault_address）的地址值；没有默认的取第一个有效地址，都没有为 null
	 */
	public static Object getValidDefaultMultilingualAddress(DynamicObject supplier) {
		if (supplier == null) {
			return null;
		}
		Object first = null;
		for (DynamicObject row : supplier.getDynamicObjectCollection("entry_address")) {
			if (row.getBoolean("invalid")) {
				continue;
			}
			if (row.getBoolean("isdefault_address")) {
				return row.get("address");
			}
			// Only the first valid row is remembered. A later default row still wins, because the
			// loop returns as soon as it meets one.
			if (first == null) {
				first = row.get("address");
			}
		}
		return first;
	}
}
