/*
 * Sets the iscompleted flag on the biz group records that BizGroupRecordCreater writes.
 * Transfer-in records are selected by entry id within the given bills, and charge-off records by
 * bill id alone. Each id set is loaded, flagged and updated in one call. The true set is applied
 * before the false set, so an id in both ends up not completed.
 */
package kd.scmc.im.cal.business.bizgroup;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 业务成组记录的完成标记（iscompleted）
 */
public class BizGroupRecordCompletedHelper {

	/** 调入单的成组记录：trueEntryIds 的分录标记完成，falseEntryIds 的分录取消完成 */
	public static void setBizGroupCompleted(Set<Long> transInBillIds, Set<Long> trueEntryIds, Set<Long> falseEntryIds) {
		// With no bill ids nothing changes, even when entry ids are given, because entries are
		// only matched inside those bills.
		if (transInBillIds == null || transInBillIds.isEmpty()) {
			return;
		}
		QFilter billFilter = new QFilter("billid", "in", transInBillIds);
		mark(billFilter, "entryid", trueEntryIds, true);
		mark(billFilter, "entryid", falseEntryIds, false);
	}

	/** 冲销单据的成组记录：trueIds 的单据标记完成，falseIds 的单据取消完成 */
	public static void setBizGroupCompleted4Chargeoff(Set<Long> trueIds, Set<Long> falseIds) {
		mark(null, "billid", trueIds, true);
		mark(null, "billid", falseIds, false);
	}

	/**
	 * An empty or null id set skips the query. The update runs only when at least one record was
	 * loaded.
	 */
	private static void mark(QFilter baseFilter, String idField, Set<Long> ids, boolean completed) {
		if (ids == null || ids.isEmpty()) {
			return;
		}
		QFilter filter = new QFilter(idField, "in", ids);
		if (baseFilter != null) {
			filter = filter.and(baseFilter);
		}
		DynamicObject[] records = BusinessDataServiceHelper.load(BizGroupRecordCreater.ENTITY,
				"id,iscompleted", filter.toArray());
		for (DynamicObject rec : records) {
			rec.set("iscompleted", completed);
		}
		if (records.length > 0) {
			SaveServiceHelper.update(records);
		}
	}
}
