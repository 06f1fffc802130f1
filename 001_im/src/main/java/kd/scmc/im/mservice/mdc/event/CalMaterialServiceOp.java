/*
 * Recomputes pickedsets on selected work order entries and saves the orders it changed. invoke
 * picks the order and component-list entities from modetype and turns both id sets into longs. It
 * then loads the orders with their tree entries and, for each entry whose id was requested, calls
 * calSets, which loads the component list linked through orderentryid. Orders with at least one
 * updated entry are saved together in one call at the end.
 */
package kd.scmc.im.mservice.mdc.event;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 计算工单分录的领料套数：组件清单中各比例用量组件的（实发 - 退料 + 补料）数量能满足的成品套数取最小值，
 * 写到工单分录的 pickedsets。生产模式：1 生产工单，2 委外工单，7 维修工单。自动、手工触发（isautocal）算法相同。
 */
public class CalMaterialServiceOp {

	private final Set<String> manuidSet;
	private final Set<String> manuEntryidSet;
	private final String modetype;

	public CalMaterialServiceOp(Set<String> manuidSet, Set<String> manuEntryidSet, String modetype, String isautocal) {
		this.manuidSet = manuidSet;
		this.manuEntryidSet = manuEntryidSet;
		this.modetype = modetype;
	}

	public void invoke() {
		// Both id sets must be non-empty; otherwise nothing is loaded or saved.
		if (manuidSet == null || manuidSet.isEmpty() || manuEntryidSet == null || manuEntryidSet.isEmpty()) {
			return;
		}
		// Mode "2" selects the outsourced entities and "7" the maintenance ones; any other value,
		// null included, falls back to the production entities.
		String orderEntity = "2".equals(modetype) ? "om_mftorder" : "7".equals(modetype) ? "pom_mroorder" : "pom_mftorder";
		String stockEntity = "2".equals(modetype) ? "om_mftstock" : "7".equals(modetype) ? "pom_mrostock" : "pom_mftstock";
		Set<Long> orderIds = toLongs(manuidSet);
		Set<Long> entryIds = toLongs(manuEntryidSet);
		DynamicObject[] orders = BusinessDataServiceHelper.load(orderEntity, "treeentryentity",
				new QFilter[] {new QFilter("id", "in", orderIds)});
		List<DynamicObject> changed = new ArrayList<>(orders.length);
		for (DynamicObject order : orders) {
			boolean touched = false;
			for (DynamicObject entry : order.getDynamicObjectCollection("treeentryentity")) {
				// Entries outside the requested set keep their stored pickedsets.
				if (entryIds.contains(entry.getLong("id"))) {
					entry.set("pickedsets", calSets(stockEntity, entry.getPkValue()));
					touched = true;
				}
			}
			if (touched) {
				changed.add(order);
			}
		}
		if (!changed.isEmpty()) {
			SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
		}
	}

	/** 分录的领料套数；没有组件清单或没有比例用量组件时为 0。 */
	private BigDecimal calSets(String stockEntity, Object orderEntryId) {
		DynamicObject stock = BusinessDataServiceHelper.loadSingle(stockEntity, "baseqty,stockentry",
				new QFilter[] {new QFilter("orderentryid", "=", orderEntryId)});
		// A missing component list or a non-positive order quantity yields zero before any
		// component is read.
		if (stock == null || stock.getBigDecimal("baseqty").compareTo(BigDecimal.ZERO) <= 0) {
			return BigDecimal.ZERO;
		}
		BigDecimal orderQty = stock.getBigDecimal("baseqty");
		BigDecimal sets = null;
		for (DynamicObject stockEntry : stock.getDynamicObjectCollection("stockentry")) {
			BigDecimal demand = stockEntry.getBigDecimal("demandqty");
			// Rows with qtytype "B" and rows with non-positive demand are skipped; skipping the
			// latter also keeps the divide below from dividing by zero.
			if ("B".equals(stockEntry.getString("qtytype")) || demand.compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}
			BigDecimal picked = stockEntry.getBigDecimal("actissueqty").subtract(stockEntry.getBigDecimal("rejectedqty"))
					.add(stockEntry.getBigDecimal("feedingqty"));
			// Sets this component can cover, truncated toward zero: picked 30, order quantity 100,
			// demand 400 gives 30 × 100 / 400 = 7.5, stored as 7.
			BigDecimal entrySets = picked.multiply(orderQty).divide(demand, 0, BigDecimal.ROUND_DOWN);
			// The smallest coverage over all components limits the whole entry.
			sets = sets == null ? entrySets : sets.min(entrySets);
		}
		// Null means no component counted, and a negative result (returns above issues) is
		// clamped, so the value is never below zero.
		return sets == null || sets.signum() < 0 ? BigDecimal.ZERO : sets;
	}

	private static Set<Long> toLongs(Set<String> ids) {
		Set<Long> set = new HashSet<>(ids.size());
		for (String id : ids) {
			// Strings that are not an optional minus followed by digits are dropped; a digit
			// string too long for a long still makes Long.valueOf throw.
			if (id != null && id.matches("-?\\d+")) {
				set.add(Long.valueOf(id));
			}
		}
		return set;
	}
}
