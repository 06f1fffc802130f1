/*
 * Picks the default row from one of four entries on an inventory transaction (inbound or outbound,
 * stock type or stock status) and returns that row's referenced value. Each public getter names
 * the entry, the value field and the default flag. getDefault first completes a partially loaded
 * transaction through complete.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 库存事务（im_invscheme）上的默认值：入库/出库的库存类型、库存状态分录中标为默认的一行
 */
public class InvSchemeHelper {

	public static DynamicObject getDefaultInvStatus(DynamicObject invScheme) {
		return getDefault(invScheme, "invstatusentry", "invstatus", "invstatusisdefault");
	}

	public static DynamicObject getDefaltInvtype(DynamicObject invScheme) {
		return getDefault(invScheme, "invtypeentry", "invtype", "invtypeisdefault");
	}

	public static DynamicObject getDefaultOutInvStatus(DynamicObject invScheme) {
		return getDefault(invScheme, "outinvstatusentry", "outinvstatus", "outinvstatusisdefault");
	}

	public static DynamicObject getDefaltOutInvtype(DynamicObject invScheme) {
		return getDefault(invScheme, "outinvtypeentry", "outinvtype", "outinvtypeisdefault");
	}

	private static DynamicObject getDefault(DynamicObject invScheme, String entryKey, String fieldKey,
			String defaultKey) {
		if (invScheme == null) {
			return null;
		}
		for (DynamicObject row : complete(invScheme, entryKey).getDynamicObjectCollection(entryKey)) {
			// The first row flagged as default wins; if no row is flagged, the result is null.
			if (row.getBoolean(defaultKey)) {
				return row.getDynamicObject(fieldKey);
			}
		}
		return null;
	}

	/** 单据上携带的库存事务可能只有部分字段：没有 key 时取完整的库存事务 */
	static DynamicObject complete(DynamicObject invScheme, String key) {
		// A transaction that already holds the entry, or has no primary key, is used as is.
		if (invScheme.containsProperty(key) || invScheme.getPkValue() == null) {
			return invScheme;
		}
		DynamicObject full = BusinessDataServiceHelper.loadSingleFromCache(invScheme.getPkValue(), "im_invscheme");
		// If the full load finds nothing, the partial object is returned unchanged.
		return full == null ? invScheme : full;
	}
}
