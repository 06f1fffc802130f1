/*
 * Computes, for kit sales, how much of each core bill entry can still be shipped or returned, and
 * how many whole kits have already shipped. calMaxBaseQty gathers every component entry id and
 * totals their shipped base quantity in one query over sales outbound bills. It then walks each
 * kit: the smallest number of kits that any component supports gives the kits shipped. The entry's
 * own component quantity minus what it has shipped gives the blue limit.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 套件管理：销售出库的套件数量
 */
public class KitManagementHelper {

	/**
	 * 按套件结构算各核心单据分录的最大可出（退）基本数量。
	 * <p>
	 * kitResult：核心单据分录id -> {kitBaseQty 套件基本数量, components [{entryId 子件核心单据分录id, baseQty 子件基本数量}]}。
	 * 子件已出库基本数量取销售出库单（正向不冲销、反向冲销为出，反向不冲销、正向冲销为退）。结果：分录id ->
	 * {maxBaseQty 最大可出（bluePids 中的分录：子件数量 - 已出）或可退（redPids 中的分录：已出）基本数量，
	 * kitOutBaseQty 已出库的完整套件基本数量}
	 */
	public static Map<Long, Map<String, BigDecimal>> calMaxBaseQty(Map<Long, Map<String, Object>> kitResult,
			List<Long> bluePids, List<Long> redPids) {
		Map<Long, Map<String, BigDecimal>> result = new HashMap<>(kitResult.size());
		// Component ids are collected across all kits so that shipped quantities load in one
		// query.
		Set<Long> entryIds = new HashSet<>(16);
		for (Map<String, Object> kit : kitResult.values()) {
			for (Map<String, Object> component : getComponents(kit)) {
				entryIds.add(toLong(component.get("entryId")));
			}
		}
		Map<Long, BigDecimal> outQtys = getOutBaseQty(entryIds);
		// 套件结构来自 JSON，键实际可能是文本
		for (Map.Entry<?, ?> kitEntry : ((Map<?, ?>) kitResult).entrySet()) {
			// Keys and numbers are parsed through their text, so Long, Integer and String values
			// from JSON all work, and null becomes 0.
			Long entryId = toLong(kitEntry.getKey());
			@SuppressWarnings("unchecked")
			Map<String, Object> kit = (Map<String, Object>) kitEntry.getValue();
			BigDecimal kitQty = toDecimal(kit.get("kitBaseQty"));
			BigDecimal kitOut = null;
			BigDecimal selfQty = null;
			for (Map<String, Object> component : getComponents(kit)) {
				Long componentId = toLong(component.get("entryId"));
				BigDecimal qty = toDecimal(component.get("baseQty"));
				// A component with no outbound rows counts as 0 shipped.
				BigDecimal out = outQtys.containsKey(componentId) ? outQtys.get(componentId) : BigDecimal.ZERO;
				// The kit's own entry is found among its components, and its quantity becomes the
				// limit for blue entries.
				if (componentId.equals(entryId)) {
					selfQty = qty;
				}
				// Components with zero quantity do not limit the kit count.
				if (qty.signum() != 0) {
					// Kits covered by a component = shipped × kit qty / component qty. With kit
					// qty 2, component qty 8 and 4 shipped, that is 4 × 2 / 8 = 1 kit.
					BigDecimal kits = out.multiply(kitQty).divide(qty, MathContext.DECIMAL64);
					// The minimum across components is kept, because a whole kit needs all of
					// them. If one component covers 1 kit and another 1.5, then 1 kit has shipped.
					kitOut = kitOut == null || kits.compareTo(kitOut) < 0 ? kits : kitOut;
				}
			}
			BigDecimal selfOut = outQtys.containsKey(entryId) ? outQtys.get(entryId) : BigDecimal.ZERO;
			BigDecimal maxQty = BigDecimal.ZERO;
			// A red entry may return what has shipped. Red is checked first, so an id in both
			// lists is treated as red.
			if (redPids != null && redPids.contains(entryId)) {
				maxQty = selfOut;
			} else if (selfQty != null && bluePids != null && bluePids.contains(entryId)) {
				// The blue limit is own quantity minus shipped, floored at 0; 10 ordered with 12
				// shipped gives 0. Entries in neither list, or missing from their own components,
				// get 0.
				maxQty = selfQty.subtract(selfOut).max(BigDecimal.ZERO);
			}
			Map<String, BigDecimal> qtys = new HashMap<>(2);
			qtys.put("maxBaseQty", maxQty);
			// stripTrailingZeros removes trailing zeros left by the division, so 1.0 becomes 1.
			qtys.put("kitOutBaseQty", kitOut == null ? BigDecimal.ZERO : kitOut.stripTrailingZeros());
			result.put(entryId, qtys);
		}
		return result;
	}

	/** 各核心单据分录已出库的基本数量（出库减退货） */
	private static Map<Long, BigDecimal> getOutBaseQty(Set<Long> mainEntryIds) {
		Map<Long, BigDecimal> outQtys = new HashMap<>(mainEntryIds.size());
		if (mainEntryIds.isEmpty()) {
			return outQtys;
		}
		QFilter filter = new QFilter("billentry.mainbillentryid", "in", mainEntryIds);
		for (DynamicObject row : QueryServiceHelper.query("im_saloutbill",
				"invscheme.bizdirection, ischargeoff, billentry.mainbillentryid, billentry.baseqty", filter.toArray())) {
			// bizdirection "1" is read as a reverse transaction.
			boolean reverse = "1".equals(row.getString("invscheme.bizdirection"));
			boolean chargeOff = row.getBoolean("ischargeoff");
			BigDecimal baseQty = row.getBigDecimal("billentry.baseqty");
			Long mainEntryId = row.getLong("billentry.mainbillentryid");
			BigDecimal old = outQtys.containsKey(mainEntryId) ? outQtys.get(mainEntryId) : BigDecimal.ZERO;
			// Forward not charged off and reverse charged off add (shipped), while the other two
			// combinations subtract (returned). Shipping 10 and returning 3 gives 7.
			outQtys.put(mainEntryId, reverse == chargeOff ? old.add(baseQty) : old.subtract(baseQty));
		}
		return outQtys;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> getComponents(Map<String, Object> kit) {
		Object components = kit.get("components");
		// A missing or non-list components value gives an empty list. That kit then has
		// kitOutBaseQty 0 and a blue limit of 0.
		return components instanceof List ? (List<Map<String, Object>>) components
				: new ArrayList<Map<String, Object>>(0);
	}

	private static Long toLong(Object value) {
		// Parsing goes through text, so a non-integer text such as "1.0" throws
		// NumberFormatException.
		return value == null ? Long.valueOf(0L) : Long.valueOf(String.valueOf(value));
	}

	private static BigDecimal toDecimal(Object value) {
		return value == null ? BigDecimal.ZERO : new BigDecimal(String.valueOf(value));
	}
}
