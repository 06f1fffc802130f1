/*
 * Writes one biz group record per entry of the given bills of one entity. It first reads the entry
 * ids already recorded for those bills, then loads the bills and creates records only for entries
 * not yet recorded. New records start not completed, carry the isByDest flag, and are saved
 * together.
 */
package kd.scmc.im.cal.business.bizgroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 业务成组记录生成：一张单据的每条分录一条记录（im_bizgrouprecord），已有记录的分录不再生成
 */
public class BizGroupRecordCreater {

	/**
	 * Record entity name, also used by BizGroupRecordCompletedHelper.
	 */
	static final String ENTITY = "im_bizgrouprecord";

	private final Set<Long> bizbillids;
	private final String entity;
	private final boolean isByDest;

	public BizGroupRecordCreater(Set<Long> bizbillids, String entity, boolean isByDest) {
		this.bizbillids = bizbillids;
		this.entity = entity;
		this.isByDest = isByDest;
	}

	/**
	 * @return 成组的单据id（单据存在即计入）
	 */
	public Set<Long> createRecord() {
		Set<Long> result = new HashSet<>(16);
		if (bizbillids == null || bizbillids.isEmpty()) {
			return result;
		}
		// Entry ids already recorded for these bills and this bill entity, so running again does
		// not create duplicates.
		Set<Long> recorded = new HashSet<>(16);
		QFilter recFilter = new QFilter("billentity", "=", entity).and("billid", "in", bizbillids);
		for (DynamicObject rec : QueryServiceHelper.query(ENTITY, "entryid", recFilter.toArray())) {
			recorded.add(rec.getLong("entryid"));
		}
		List<DynamicObject> records = new ArrayList<>(16);
		DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id,billentry.id",
				new QFilter("id", "in", bizbillids).toArray());
		for (DynamicObject bill : bills) {
			Long billId = bill.getLong("id");
			// Every loaded bill is counted, even one whose entries all had records already.
			result.add(billId);
			for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
				Long entryId = entry.getLong("id");
				// For a bill with entries 1 and 2, where entry 1 is already recorded, only a
				// record for entry 2 is added.
				if (recorded.contains(entryId)) {
					continue;
				}
				DynamicObject rec = BusinessDataServiceHelper.newDynamicObject(ENTITY);
				rec.set("billentity", entity);
				rec.set("billid", billId);
				rec.set("entryid", entryId);
				rec.set("isbydest", isByDest);
				rec.set("iscompleted", Boolean.FALSE);
				records.add(rec);
			}
		}
		if (!records.isEmpty()) {
			SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
		}
		return result;
	}
}
