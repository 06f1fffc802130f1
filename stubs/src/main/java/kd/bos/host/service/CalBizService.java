// Stand-in for cost accounting's real-time bill sync: accepts a bill unless one of its owners' books is closed on its book date.
package kd.bos.host.service;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class CalBizService {

	/**
	 * Per bill that cannot be taken into cost accounting, its error: a billentry owner whose cost
	 * accounts (see CalCloseService) are closed on or after the bill's book date (else biztime).
	 * A bill sent with its header only is read with its rows from the store.
	 */
	public Map<Long, String> doServiceSync(String operation, Object option, DynamicObject[] bills) {
		Map<Long, String> errors = new LinkedHashMap<>();
		for (DynamicObject bill : bills) {
			Date bookDate = bill.getDate("bookdate") != null ? bill.getDate("bookdate") : bill.getDate("biztime");
			for (DynamicObject entry : entries(bill)) {
				DynamicObject owner = entry.getDynamicObject("owner");
				Date close = owner == null || bookDate == null ? null : CalCloseService.closeDate(owner.getLong("id"));
				if (close != null && !bookDate.after(close)) {
					SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
					errors.put(bill.getLong("id"), String.format("单据%s的记账日期%s不晚于货主%s的核算关账日期%s，不能%s。",
							bill.getString("billno"), day.format(bookDate), owner.getString("name"), day.format(close), operation));
					break;
				}
			}
		}
		return errors;
	}

	/** The bill's rows; a bill sent with its header only is read from the store, as cost accounting loads it by id. */
	private static List<DynamicObject> entries(DynamicObject bill) {
		List<DynamicObject> rows = bill.getDynamicObjectCollection("billentry");
		if (rows.isEmpty()) {
			DynamicObject stored = Store.get(bill.getDataEntityType().getName(), bill.getPkValue());
			if (stored != null) {
				rows = stored.getDynamicObjectCollection("billentry");
			}
		}
		return rows;
	}
}
