package kd.scmc.im.mservice.api.bizgroup;

import java.util.Map;
import java.util.Set;

/**
 * 业务成组服务
 */
public interface BizGroupRecordService {

	/** 按单据标识与单据id生成业务成组记录，返回成组的单据id */
	Set<Long> createRecord(Map<String, Set<Long>> form2BizbillidMap, boolean isByDest);

	/** 删除（或只查）单据的业务成组记录，返回有记录的单据id */
	Set<Long> deleteRecord(Map<String, Set<Long>> form2BizbillidMap, boolean isDel);

	/** 调入单分录的成组完成标记 */
	void setBizGroupCompleted(Set<Long> transInBillIds, Set<Long> trueEntryIds, Set<Long> falseEntryIds);

	/** 冲销单据的成组完成标记 */
	void setBizGroupCompleted4Chargeoff(Set<Long> trueIds, Set<Long> falseIds);
}
