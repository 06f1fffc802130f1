package kd.scmc.im.mservice.api.kit;

import java.util.List;
import java.util.Map;

/**
 * 套件相关接口
 */
public interface InvKitService {

	/** 参数 salOutBillId、salOutBillEntryId；按销售出库分录id返回数量 */
	Map<Long, Map<String, Object>> getMaxBaseQty(List<Map<String, Object>> parameters);
}
