// Stand-in for the supply-chain common reserve service called by name: reserves source bill entries for balancing bill entries.
package kd.bos.host.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/** Reservations are the store's msmod_reserve_record, as kd.mpscmm.msbd.reserve.mservice.ReserveService keeps them. */
public class ReserveService {

	/**
	 * One reservation per parameter {billId, billEntryId, billEntrySeq, invId, invEntryId, baseQty,
	 * material}: the source bill entry (of srcEntity) held for the balancing entry (of balEntity).
	 * Answers JSON {success, errMsg}; a parameter without its source entry fails the call, reserving
	 * nothing.
	 */
	public String reserveBatchFree(String balEntity, String srcEntity, boolean strict, List<Map<String, Object>> params) {
		Map<String, Object> out = new LinkedHashMap<>();
		for (Map<String, Object> p : params) {
			if (p.get("billId") == null || p.get("billEntryId") == null) {
				out.put("success", false);
				out.put("errMsg", "预留参数缺少源单或源单分录：" + p);
				return JSON.toJSONString(out);
			}
		}
		for (Map<String, Object> p : params) {
			DynamicObject rec = new DynamicObject("msmod_reserve_record");
			rec.set("bill_obj_id", srcEntity);
			rec.set("bill_id", p.get("billId"));
			rec.set("billentry_id", p.get("billEntryId"));
			rec.set("billentry_seq", p.get("billEntrySeq"));
			rec.set("bal_obj_id", balEntity);
			rec.set("bal_id", p.get("invId"));
			rec.set("bal_entryid", p.get("invEntryId"));
			rec.set("material", p.get("material"));
			rec.set("baseqty", p.get("baseQty"));
			Store.put(rec);
		}
		out.put("success", true);
		return JSON.toJSONString(out);
	}
}
