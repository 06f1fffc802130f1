/*
 * Finds the latest close record for each organization and warehouse. It queries once per
 * organization over that organization's warehouse set and skips records with no close date. Under
 * the key "org,warehouse" it keeps whichever loaded record has the later close date.
 */
package kd.scmc.im.business.helper.acct;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 库存关账（im_closeacct：org、warehouse、closedate）
 */
public class CloseAcctHelper {

	private static final String CLOSE_ACCT = "im_closeacct";

	/**
	 * 组织、仓库的关账记录，键为 "组织id,仓库id"；同一组织仓库取最晚的关账日期，没有关账的不在结果中
	 */
	public static Map<String, DynamicObject> getCloseDateMap(HashMap<Long, Set<Long>> orgWarehouseMap) {
		Map<String, DynamicObject> result = new HashMap<>(16);
		for (Map.Entry<Long, Set<Long>> entry : orgWarehouseMap.entrySet()) {
			QFilter filter = new QFilter("org", "=", entry.getKey()).and("warehouse", "in", entry.getValue())
					.and("closedate", "is not null", null);
			for (DynamicObject close : BusinessDataServiceHelper.load(CLOSE_ACCT, "org,warehouse,closedate",
					filter.toArray())) {
				// For example, org 10 and warehouse 20 give the key "10,20". When two dates are
				// equal the record loaded first stays, because after is a strict comparison.
				String key = entry.getKey() + "," + close.getDynamicObject("warehouse").getPkValue();
				DynamicObject old = result.get(key);
				if (old == null || close.getDate("closedate").after(old.getDate("closedate"))) {
					result.put(key, close);
				}
			}
		}
		return result;
	}
}
