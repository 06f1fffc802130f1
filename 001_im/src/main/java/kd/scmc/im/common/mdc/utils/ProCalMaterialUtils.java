/*
 * Narrows the order entries used for kit-quantity calculation to those that belong to the given
 * orders and are not closed.
 */
package kd.scmc.im.common.mdc.utils;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 领料套数计算的工单分录。
 */
public class ProCalMaterialUtils {

	private ProCalMaterialUtils() {
	}

	/**
	 * 所给工单中、所给分录里业务状态不是已结案（C）的分录主键。
	 */
	public static Set<String> getMftOrderEntryids(Set<String> orderIds, Set<String> orderEntryIds, String orderEntity) {
		// Keeps entries in the order the query returns them.
		Set<String> result = new LinkedHashSet<>(orderEntryIds.size());
		Set<Long> ids = new HashSet<>(orderIds.size());
		for (String id : orderIds) {
			// Non-numeric order ids are skipped; if none remain, the result is empty and no query
			// runs.
			if (id != null && id.matches("-?\\d+")) {
				ids.add(Long.valueOf(id));
			}
		}
		if (ids.isEmpty()) {
			return result;
		}
		for (DynamicObject row : QueryServiceHelper.query(orderEntity, "id,treeentryentity.id,treeentryentity.bizstatus",
				new QFilter[] {new QFilter("id", "in", ids)})) {
			String entryId = row.getString("treeentryentity.id");
			// Entry ids are compared as strings, so the caller's ids must use the same plain
			// decimal form that getString returns.
			if (orderEntryIds.contains(entryId) && !"C".equals(row.getString("treeentryentity.bizstatus"))) {
				result.add(entryId);
			}
		}
		return result;
	}
}
