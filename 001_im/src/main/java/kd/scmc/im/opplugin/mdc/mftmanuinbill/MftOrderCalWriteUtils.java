/*
 * Sets each work order entry's actual finish time to the latest business date among its audited
 * in-bills. It first scans those in-bills with a query and keeps the latest date per order entry
 * id. It then loads the orders and writes that date, or null when there is none, into every tree
 * entry. All loaded orders are saved together in one call.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 工单的实际完工时间：工单分录的 actualfinishtime 为其已审核入库单的最晚业务日期（没有时清空）。
 */
public class MftOrderCalWriteUtils {

	private MftOrderCalWriteUtils() {
	}

	public static void updateMftEndworktime(Set<Long> orderIds, String orderEntity) {
		if (orderIds == null || orderIds.isEmpty()) {
			return;
		}
		// Only "om_mftorder" selects the outsourced completion in-bill and its
		// manubillid/manuentryid fields; any other entity name uses the production in-bill fields.
		boolean isOm = "om_mftorder".equals(orderEntity);
		String inBill = isOm ? "im_mdc_omcmplinbill" : "im_mdc_mftmanuinbill";
		String orderField = isOm ? "billentry.manubillid" : "billentry.mainbillid";
		String entryField = isOm ? "billentry.manuentryid" : "billentry.mainbillentryid";
		Map<Long, Date> lastIn = new HashMap<>(16);
		QFilter filter = new QFilter(orderField, "in", orderIds);
		// Only audited in-bills (status "C") count toward the finish time.
		filter.and(new QFilter("billstatus", "=", "C"));
		for (DynamicObject row : QueryServiceHelper.query(inBill, "biztime," + entryField + " as entryid", new QFilter[] {filter})) {
			Date biztime = row.getDate("biztime");
			Date last = lastIn.get(row.getLong("entryid"));
			// Rows without a business date are ignored, and a later date replaces an earlier one.
			// Equal dates keep the first row read.
			if (biztime != null && (last == null || biztime.after(last))) {
				lastIn.put(row.getLong("entryid"), biztime);
			}
		}
		DynamicObject[] orders = BusinessDataServiceHelper.load(orderEntity, "treeentryentity",
				new QFilter[] {new QFilter("id", "in", orderIds)});
		List<DynamicObject> changed = new ArrayList<>(orders.length);
		for (DynamicObject order : orders) {
			for (DynamicObject entry : order.getDynamicObjectCollection("treeentryentity")) {
				// Entries without an audited in-bill get null, which clears any earlier finish
				// time.
				entry.set("actualfinishtime", lastIn.get(entry.getLong("id")));
			}
			// Every loaded order is saved, even one whose entries did not change.
			changed.add(order);
		}
		SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
	}
}
