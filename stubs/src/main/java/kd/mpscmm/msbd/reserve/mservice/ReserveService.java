// Stand-in for the supply-chain common data's reserve service: reservation records of bill entries in the store.
package kd.mpscmm.msbd.reserve.mservice;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Recorder;
import kd.bos.host.Store;

public final class ReserveService {

	private static final String RECORD = "msmod_reserve_record";

	private ReserveService() {
	}

	/**
	 * Reserves the base quantity of every entry row of the given bills that has no reservation yet; fails when a
	 * bill is not stored. The bill ids that were reserved are the result's success ids.
	 */
	public static OperationResult autoReserveByIds(String entity, List<Object> billIds) {
		record("autoReserveByIds", entity, billIds);
		OperationResult result = new OperationResult();
		Set<String> reserved = new HashSet<>();
		for (DynamicObject rec : Store.list(RECORD)) {
			reserved.add(rec.getString("bill_obj_id") + "/" + rec.getLong("billentry_id"));
		}
		StringBuilder missing = new StringBuilder();
		for (Object billId : billIds) {
			DynamicObject bill = Store.get(entity, billId);
			if (bill == null) {
				missing.append(missing.length() == 0 ? "" : ",").append(billId);
				continue;
			}
			for (Object v : bill.values().values()) {
				if (!(v instanceof DynamicObjectCollection)) {
					continue;
				}
				for (DynamicObject entry : (DynamicObjectCollection) v) {
					if (!reserved.add(entity + "/" + entry.getLong("id"))) {
						continue;
					}
					DynamicObject rec = new DynamicObject(RECORD);
					rec.set("bill_obj_id", entity);
					rec.set("bill_id", bill.getLong("id"));
					rec.set("billentry_id", entry.getLong("id"));
					rec.set("bill_no", bill.getString("billno"));
					rec.set("billentry_seq", entry.getInt("seq"));
					rec.set("material", entry.get("material"));
					rec.set("baseqty", entry.getBigDecimal("baseqty"));
					Store.put(rec);
				}
			}
			result.getSuccessPkIds().add(bill.getPkValue());
		}
		if (missing.length() > 0) {
			result.setSuccess(false);
			result.setMessage(String.format("预留失败：单据%s（%s）不存在。", entity, missing));
		}
		return result;
	}

	/**
	 * Removes the reservations of the given entries of the given bills (JSON id arrays), whether the bills hold
	 * them as the reserving bill or as the balancing bill. Fails, removing nothing, when none of them holds one.
	 */
	public static OperationResult releaseReserve(String entity, String billIdsJson, String entryIdsJson) {
		Set<Long> billIds = new HashSet<>(JSON.parseArray(billIdsJson, Long.class));
		Set<Long> entryIds = new HashSet<>(JSON.parseArray(entryIdsJson, Long.class));
		record("releaseReserve", entity, billIdsJson, entryIdsJson);
		OperationResult result = new OperationResult();
		for (DynamicObject rec : Store.list(RECORD)) {
			boolean own = entity.equals(rec.getString("bill_obj_id")) && billIds.contains(rec.getLong("bill_id"))
					&& entryIds.contains(rec.getLong("billentry_id"));
			boolean balancing = billIds.contains(rec.getLong("bal_id")) && entryIds.contains(rec.getLong("bal_entryid"));
			if (own || balancing) {
				Store.remove(RECORD, rec.getPkValue());
				result.getSuccessPkIds().add(rec.getPkValue());
			}
		}
		if (result.getSuccessPkIds().isEmpty()) {
			result.setSuccess(false);
			result.setMessage(String.format("释放预留失败：单据%s（%s）的分录%s没有预留。", entity, billIdsJson, entryIdsJson));
		}
		return result;
	}

	private static void record(String method, Object... args) {
		java.util.Map<String, Object> call = new java.util.LinkedHashMap<>();
		call.put("service", "ReserveService");
		call.put("method", method);
		call.put("args", java.util.Arrays.asList(args));
		Recorder.add("services", call);
	}
}
