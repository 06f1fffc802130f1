package kd.scmc.im.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.reserve.mservice.ReserveService;

/**
 * Undoes what an inventory balance advice (im_balanceinv_advice) holds on to when it is cancelled
 * or deleted: its reservations, and the quantity it took from its demand bills.
 */
public class InvAdviceReserveRelease {

	private static final String ADVICE = "im_balanceinv_advice";

	/**
	 * The demand entry's field holding the base quantity already turned into balance advice; the
	 * write-back lowers it by the released advice quantity.
	 */
	private static final String DEMAND_BALANCE_BASE_QTY = "balancebaseqty";

	/**
	 * Releases the reservations of every entry of the advice bills. A bill with neither supply org
	 * nor supplier has no owner to release from and stops the release; a failed release stops it
	 * with the reserve service's message.
	 */
	public static void releaseReservation(List<DynamicObject> adviceBills) {
		List<Long> billIds = new ArrayList<>(adviceBills.size());
		List<Long> entryIds = new ArrayList<>();
		for (DynamicObject bill : adviceBills) {
			// This check runs before any id is collected, so one bill without an owner stops the
			// whole batch before anything is released.
			if (bill.getDynamicObject("supplyorg") == null && bill.getDynamicObject("supplier") == null) {
				throw new KDBizException(String.format(ResManager.loadKDString("操作失败，单据%s的供应组织和供应商同时为空，不能释放预留。",
						"InvAdviceReserveRelease_0", "scmc-im-business"), bill.getString("billno")));
			}
			billIds.add(bill.getLong("id"));
			for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
				entryIds.add(entry.getLong("id"));
			}
		}
		// No bills means no call to the reserve service.
		if (billIds.isEmpty()) {
			return;
		}
		// All bills and entries go in one call, each id list passed as a JSON array.
		OperationResult result = ReserveService.releaseReserve(ADVICE, JSON.toJSONString(billIds),
				JSON.toJSONString(entryIds));
		if (!result.isSuccess()) {
			throw new KDBizException(result.getMessage());
		}
	}

	/** Writes back the quantity of the advice bills' entries that are neither cancelled nor closed. */
	public static void writeBackSourceBillQty(DynamicObject[] adviceBills) {
		List<DynamicObject> entries = new ArrayList<>();
		for (DynamicObject bill : adviceBills) {
			for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
				// "B" marks an entry cancelled or closed; such entries write nothing back.
				if (!"B".equals(entry.getString("iscancel")) && !"B".equals(entry.getString("isclosed"))) {
					entries.add(entry);
				}
			}
		}
		writeBackSourceBillQty(entries);
	}

	/**
	 * Gives the advice entries' base quantity back to their demand entries: each entry names its
	 * demand bill (demandbill: the entity, demandbillid, demandbillentryid); the demand entry's
	 * balancebaseqty goes down by the advice baseqty, not below zero. Entries without a demand
	 * bill, and demand entries without that field, are left alone.
	 */
	public static void writeBackSourceBillQty(List<DynamicObject> adviceEntries) {
		// Keyed by entity and bill id, so several advice entries of one demand bill change one
		// loaded copy, and that bill is saved once.
		Map<String, DynamicObject> changed = new LinkedHashMap<>();
		for (DynamicObject entry : adviceEntries) {
			String entity = demandEntity(entry);
			long billId = entry.getLong("demandbillid");
			long entryId = entry.getLong("demandbillentryid");
			if (entity == null || billId == 0L || entryId == 0L) {
				continue;
			}
			String key = entity + "/" + billId;
			DynamicObject demandBill = changed.get(key);
			if (demandBill == null) {
				// A bill is loaded only the first time it is seen. Later entries reuse the changed
				// copy, so their subtractions add up.
				demandBill = BusinessDataServiceHelper.loadSingle(billId, entity);
			}
			DynamicObject demandEntry = demandBill == null ? null : findEntry(demandBill, entryId);
			if (demandEntry == null || !demandEntry.containsProperty(DEMAND_BALANCE_BASE_QTY)) {
				continue;
			}
			// A balance of 10 less advice of 4 leaves 6. Advice of 12 leaves 0, not -2.
			BigDecimal left = demandEntry.getBigDecimal(DEMAND_BALANCE_BASE_QTY).subtract(entry.getBigDecimal("baseqty"));
			demandEntry.set(DEMAND_BALANCE_BASE_QTY, left.signum() < 0 ? BigDecimal.ZERO : left);
			changed.put(key, demandBill);
		}
		if (!changed.isEmpty()) {
			// A single update saves every changed demand bill, and only when something changed.
			SaveServiceHelper.update(changed.values().toArray(new DynamicObject[0]));
		}
	}

	/** The demand bill's entity: the entry's demandbill, else the advice bill's (a text, or a record's number). */
	private static String demandEntity(DynamicObject entry) {
		Object v = entry.get("demandbill");
		// An empty entry value falls back to the header's demandbill.
		if ((v == null || "".equals(v)) && entry.getParent() instanceof DynamicObject) {
			v = ((DynamicObject) entry.getParent()).get("demandbill");
		}
		if (v instanceof DynamicObject) {
			v = ((DynamicObject) v).getString("number");
		}
		// Null or empty becomes null, and the caller then skips the entry.
		return v == null || "".equals(v) ? null : v.toString();
	}

	private static DynamicObject findEntry(DynamicObject bill, long entryId) {
		// Every entry collection of the demand bill is searched, since the entry's name differs by
		// entity. The first row with the id wins.
		for (IDataEntityProperty p : bill.getDataEntityType().getProperties()) {
			Object rows = bill.get(p.getName());
			if (rows instanceof DynamicObjectCollection) {
				for (DynamicObject row : (DynamicObjectCollection) rows) {
					if (row.getLong("id") == entryId) {
						return row;
					}
				}
			}
		}
		return null;
	}
}
