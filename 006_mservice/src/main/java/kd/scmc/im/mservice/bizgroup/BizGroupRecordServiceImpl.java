/*
 * Exposes business grouping record creation, deletion and completion flags as a service,
 * delegating each call to the calculation-side helpers and logging the inputs. Creation runs one
 * creator per entity name and merges the bill ids each creator returns.
 */
package kd.scmc.im.mservice.bizgroup;

import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.im.cal.business.bizgroup.BizGroupRecordCompletedHelper;
import kd.scmc.im.cal.business.bizgroup.BizGroupRecordCreater;
import kd.scmc.im.cal.business.bizgroup.BizGroupRecordDelete4Im;
import kd.scmc.im.mservice.api.bizgroup.BizGroupRecordService;

/**
 * 业务成组服务
 */
public class BizGroupRecordServiceImpl implements BizGroupRecordService {

	private static Log log = LogFactory.getLog(BizGroupRecordServiceImpl.class);

	/**
	 * 业务成组参数说明
	 * form2BizbillidMap 单据标识与参与业务成组的单据billid
	 */
	@Override
	public Set<Long> createRecord(Map<String, Set<Long>> form2BizbillidMap, boolean isByDest) {

		// A null or empty map is logged and answered with null rather than an empty set.
		if (form2BizbillidMap == null || form2BizbillidMap.isEmpty()) {
			log.error("业务成组传入参数为空" + form2BizbillidMap);
			return null;
		}
		try {
			Set<Long> allBizBillids = new HashSet<>(16);
			for (Entry<String, Set<Long>> entry : form2BizbillidMap.entrySet()) {
				Set<Long> bizbillids = entry.getValue();
				String entity = entry.getKey();
				log.info("业务成组共" + bizbillids.size() + "张" + entity + "单据，参数为" + bizbillids);
				// Each creator gets only that entity's bill ids plus the shared isByDest flag. For
				// example, entries for two entities yield two creators and one union of their
				// results.
				BizGroupRecordCreater creater = new BizGroupRecordCreater(bizbillids, entity, isByDest);
				Set<Long> bizBillids = creater.createRecord();
				allBizBillids.addAll(bizBillids);
			}

			return allBizBillids;

		} catch (Exception e) {
			// The exception is logged and rethrown unchanged, so no partial union is returned.
			log.error(e);
			throw e;
		}
	}

	@Override
	public Set<Long> deleteRecord(Map<String, Set<Long>> form2BizbillidMap, boolean isDel) {

		// Deletion is passed straight through, with no null check or logging here.
		return BizGroupRecordDelete4Im.deleteRecord(form2BizbillidMap, isDel);
	}

	@Override
	public void setBizGroupCompleted(Set<Long> transInBillIds, Set<Long> trueEntryIds, Set<Long> falseEntryIds) {
		log.info("transInBillIds" + transInBillIds + "trueEntryIds" + trueEntryIds + "falseEntryIds" + falseEntryIds);
		BizGroupRecordCompletedHelper.setBizGroupCompleted(transInBillIds, trueEntryIds, falseEntryIds);
	}

	@Override
	public void setBizGroupCompleted4Chargeoff(Set<Long> trueIds, Set<Long> falseIds) {

		log.info("trueIds" + trueIds + "falseIds" + falseIds);
		BizGroupRecordCompletedHelper.setBizGroupCompleted4Chargeoff(trueIds, falseIds);
	}

}
