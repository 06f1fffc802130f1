/*
 * Runs backflush for outsourcing bills entry by entry through the shared production backflush
 * routines and collects one message per bill. Each bill info map carries the bill id, the bill
 * number and an entry map. Each entry is backflushed and its outcome folded into shared success
 * and error lists; the collected errors are then prefixed with the bill number.
 */
package kd.scmc.im.common.mdc.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 委外自动倒冲：委外完工入库单（及委外入库单）审核或倒冲时，按委外组件清单下推委外领料单（退货业务为委外退料单）。
 * 参数同生产自动倒冲（AutoBackFlushUtils.backFlushbatch）：组件清单 stockname、目标单据 targetname、转换规则 botpid。
 */
public class OmAutoBackFlushUtils {

	private static final Log logger = LogFactory.getLog(OmAutoBackFlushUtils.class);

	private OmAutoBackFlushUtils() {
	}

	/**
	 * 逐张单据、逐行分录倒冲，返回每张单据的倒冲信息（空串表示无需提示）。
	 */
	public static Map<Long, String> omBackFlushbatch(List<Map<String, Object>> bfParam) {
		Map<Long, String> bfRes = new HashMap<>(16);
		for (Map<String, Object> objInfo : bfParam) {
			String backFlushRes;
			// A business exception on one bill is logged and its message becomes that bill's
			// result, so the rest of the batch still runs.
			try {
				backFlushRes = omAutoBackFlush(objInfo);
			} catch (KDBizException e) {
				logger.error(e);
				backFlushRes = e.getMessage();
			}
			Long id = (Long) objInfo.get("id");
			String oldRes = bfRes.get(id);
			// When two parameter maps share a bill id, their messages are appended rather than
			// overwritten.
			bfRes.put(id, oldRes == null ? backFlushRes : oldRes + backFlushRes);
		}
		return bfRes;
	}

	@SuppressWarnings("unchecked")
	private static String omAutoBackFlush(Map<String, Object> objInfo) {
		List<String> backFlushErrList = new ArrayList<>(4);
		// These three lists are filled by dealInfo and dealbackFlushErrList, so they must exist
		// before the first entry is processed.
		Map<String, List<Integer>> backFlushParam = new HashMap<>(4);
		backFlushParam.put("backFlushErrList", new ArrayList<>());
		backFlushParam.put("backFlushSuccessList", new ArrayList<>());
		backFlushParam.put("successedList", new ArrayList<>());
		Map<Object, Map<String, Object>> entries = (Map<Object, Map<String, Object>>) objInfo.get("billentry");
		for (Object entryId : entries.keySet()) {
			Map<String, Object> entryBFInfo = AutoBackFlushUtils.getEntryBFInfo(objInfo, entryId);
			String isSuccessToStock = AutoBackFlushUtils.autoBackFlushStock(entryBFInfo);
			// Each entry's outcome is recorded together with its operation key and row number.
			AutoBackFlushUtils.dealInfo(isSuccessToStock, backFlushErrList, null, (String) entryBFInfo.get("operationkey"),
					(Integer) entryBFInfo.get("seq"), backFlushParam);
		}
		AutoBackFlushUtils.dealbackFlushErrList(backFlushParam, backFlushErrList);
		if (backFlushErrList.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (String err : backFlushErrList) {
			sb.append(err);
		}
		// Example: bill "A01" with errors "x" and "y" gives "A01:xy"; a bill with no errors gives
		// "", which means there is nothing to show.
		return objInfo.get("billno") + ":" + sb;
	}
}
