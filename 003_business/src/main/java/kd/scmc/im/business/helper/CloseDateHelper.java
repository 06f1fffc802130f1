/*
 * Fills a bill's book date from its business date when the book date is empty.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 库存单据记账日期
 */
public class CloseDateHelper {

	/**
	 * 记账日期为空时取业务日期
	 */
	public static void initBookDate(String entityKey, DynamicObject bill) {
		// A null bill or an existing book date leaves the bill unchanged.
		if (bill == null || bill.get("bookdate") != null) {
			return;
		}
		bill.set("bookdate", bill.getDate("biztime"));
	}
}
