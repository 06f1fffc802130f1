/*
 * Looks up the business-group records of inventory bills by bill entity and bill ids, optionally
 * deletes them, and returns the ids of the bills that had records.
 */
package kd.scmc.im.cal.business.bizgroup;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 库存单据的业务成组记录删除
 */
public class BizGroupRecordDelete4Im {

	/**
	 * @param isDel true 删除记录；false 只查出有记录的单据
	 * @return 有业务成组记录的单据id
	 */
	public static Set<Long> deleteRecord(Map<String, Set<Long>> form2BizbillidMap, boolean isDel) {
		Set<Long> result = new HashSet<>(16);
		// A null map returns an empty set.
		if (form2BizbillidMap == null) {
			return result;
		}
		for (Map.Entry<String, Set<Long>> entry : form2BizbillidMap.entrySet()) {
			// Entities with a null or empty id set are skipped, so no filter is built with an
			// empty in list.
			if (entry.getValue() == null || entry.getValue().isEmpty()) {
				continue;
			}
			QFilter filter = new QFilter("billentity", "=", entry.getKey()).and("billid", "in", entry.getValue());
			// Ids are read before the delete, so with isDel true the result still names the bills
			// whose records were removed.
			for (DynamicObject rec : QueryServiceHelper.query(BizGroupRecordCreater.ENTITY, "billid", filter.toArray())) {
				result.add(rec.getLong("billid"));
			}
			if (isDel) {
				DeleteServiceHelper.delete(BizGroupRecordCreater.ENTITY, filter.toArray());
			}
		}
		return result;
	}
}
