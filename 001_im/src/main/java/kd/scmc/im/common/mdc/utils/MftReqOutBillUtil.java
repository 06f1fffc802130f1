/*
 * Batch lookups used when checking issue and return bills: component stock list headers and
 * entries, unaudited stock-list and order change bills, and order entries. Each method takes a set
 * of ids and an entity name, runs one query, and returns a map keyed by an id, so callers can look
 * up each entry without further queries. A null or empty id set returns an empty map without
 * querying.
 */
package kd.scmc.im.common.mdc.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 领退料单校验所需的组件清单、组件清单变更单、工单变更单与工单信息。
 */
public class MftReqOutBillUtil {

	/** 已审核 */
	private static final String AUDITED = "C";

	/**
	 * 组件清单表头信息，按组件清单主键（字符串）：id、billno、billstatus 及事务类型是否更新库存
	 * transactiontypeisupdatestock（均为字符串）。
	 */
	public static Map<String, Map<String, String>> getMftStockByIds(Set<Long> ids, String entity) {
		// Keys are ids as strings, so callers must convert Long ids with String.valueOf before a
		// lookup.
		Map<String, Map<String, String>> res = new HashMap<>(16);
		if (ids == null || ids.isEmpty()) {
			return res;
		}
		DynamicObjectCollection rows = QueryServiceHelper.query(entity,
				"id,billno,billstatus,transactiontypeid.isupdatestock as transactiontypeisupdatestock",
				new QFilter[] {new QFilter("id", "in", ids)});
		for (DynamicObject row : rows) {
			// Every value is stored as a string, so the update-stock flag arrives as "true" or
			// "false" rather than as a Boolean.
			res.put(row.getString("id"), toStrings(row, "id", "billno", "billstatus", "transactiontypeisupdatestock"));
		}
		return res;
	}

	/**
	 * 未审核的组件清单变更单，按其变更的组件清单主键（字符串）：billno、stockentry.stockid。
	 */
	public static Map<String, Map<String, String>> getXmftStockByStockId(Set<Long> stockIds, String entity) {
		Map<String, Map<String, String>> res = new HashMap<>(16);
		if (stockIds == null || stockIds.isEmpty()) {
			return res;
		}
		QFilter filter = new QFilter("stockentry.stockid", "in", stockIds);
		// Only change bills whose status is not C (audited) are returned, that is, changes still
		// pending against the stock list.
		filter.and(new QFilter("billstatus", "!=", AUDITED));
		DynamicObjectCollection rows = QueryServiceHelper.query(entity, "id,billno,stockentry.stockid", new QFilter[] {filter});
		for (DynamicObject row : rows) {
			// If several pending change bills touch the same stock list, the last row read
			// replaces the earlier ones.
			res.put(row.getString("stockentry.stockid"), toStrings(row, "id", "billno", "stockentry.stockid"));
		}
		return res;
	}

	/**
	 * 未审核的工单变更单，按其变更的工单分录主键（字符串）：billno、treeentryentity.srcbillentryid。
	 */
	public static Map<String, Map<String, String>> getXmftOrderByManuEntryId(Set<String> manuEntryIds, String entity) {
		Map<String, Map<String, String>> res = new HashMap<>(16);
		// Ids arrive as strings. Only optionally signed digit strings are parsed, so "12a" or a
		// blank string is dropped without notice.
		List<Long> entryIds = new ArrayList<>(manuEntryIds == null ? 0 : manuEntryIds.size());
		if (manuEntryIds != null) {
			for (String id : manuEntryIds) {
				// A digit string beyond the long range still makes Long.valueOf throw
				// NumberFormatException.
				if (id != null && id.trim().matches("-?\\d+")) {
					entryIds.add(Long.valueOf(id.trim()));
				}
			}
		}
		if (entryIds.isEmpty()) {
			return res;
		}
		QFilter filter = new QFilter("treeentryentity.srcbillentryid", "in", entryIds);
		filter.and(new QFilter("billstatus", "!=", AUDITED));
		DynamicObjectCollection rows = QueryServiceHelper.query(entity, "id,billno,treeentryentity.srcbillentryid",
				new QFilter[] {filter});
		for (DynamicObject row : rows) {
			// Keyed by the changed order entry id as a string; a later row for the same entry
			// overwrites an earlier one.
			res.put(row.getString("treeentryentity.srcbillentryid"), toStrings(row, "id", "billno", "treeentryentity.srcbillentryid"));
		}
		return res;
	}

	/**
	 * 组件清单分录信息，按组件分录主键（字符串）：单据编号、分录行号、实发/驳回/补料/消耗数量、超发控制、
	 * 是否允许负数，以及事务类型与其退料控制。
	 */
	public static Map<String, Map<String, Object>> getMftStockByMainBillEntryIds(Set<Long> entryIds, String entity) {
		Map<String, Map<String, Object>> res = new HashMap<>(16);
		if (entryIds == null || entryIds.isEmpty()) {
			return res;
		}
		String[] fields = {"id", "billno", "stockentry.id", "stockentry.seq", "stockentry.actissueqty",
				"stockentry.rejectedqty", "stockentry.feedingqty", "stockentry.useqty", "stockentry.overissuecontrl",
				"stockentry.iscannegative", "transactiontypeid", "transactiontypeid.isreturn",
				"transactiontypeid.returncontrol"};
		// The query joins entries, so it returns one row per component entry, and filtering on
		// stockentry.id limits the rows to the requested entries.
		DynamicObjectCollection rows = QueryServiceHelper.query(entity, String.join(",", fields),
				new QFilter[] {new QFilter("stockentry.id", "in", entryIds)});
		for (DynamicObject row : rows) {
			Map<String, Object> map = new HashMap<>(fields.length);
			for (String field : fields) {
				map.put(field, row.get(field));
			}
			// The generic values are overwritten with typed reads, so quantities are BigDecimal
			// and flags are Boolean for callers doing arithmetic and checks.
			map.put("stockentry.actissueqty", row.getBigDecimal("stockentry.actissueqty"));
			map.put("stockentry.rejectedqty", row.getBigDecimal("stockentry.rejectedqty"));
			map.put("stockentry.feedingqty", row.getBigDecimal("stockentry.feedingqty"));
			map.put("stockentry.useqty", row.getBigDecimal("stockentry.useqty"));
			map.put("stockentry.iscannegative", row.getBoolean("stockentry.iscannegative"));
			map.put("transactiontypeid.isreturn", row.getBoolean("transactiontypeid.isreturn"));
			// Keyed by the component entry id as a string.
			res.put(row.getString("stockentry.id"), map);
		}
		return res;
	}

	/**
	 * 工单分录信息，按工单分录主键：id、billno、treeentryentity.id、treeentryentity.transmittime（下达日期）。
	 */
	public static Map<Long, Map<String, Object>> getOrderById(Set<Long> orderIds, String entity) {
		Map<Long, Map<String, Object>> res = new HashMap<>(16);
		if (orderIds == null || orderIds.isEmpty()) {
			return res;
		}
		String[] fields = {"id", "billno", "treeentryentity.id", "treeentryentity.transmittime"};
		DynamicObjectCollection rows = QueryServiceHelper.query(entity, String.join(",", fields),
				new QFilter[] {new QFilter("id", "in", orderIds)});
		for (DynamicObject row : rows) {
			Map<String, Object> map = new HashMap<>(fields.length);
			for (String field : fields) {
				map.put(field, row.get(field));
			}
			// Keyed by the order entry id (Long), not by the order id used in the filter, so one
			// order id can produce several keys.
			res.put(row.getLong("treeentryentity.id"), map);
		}
		return res;
	}

	/**
	 * A null field value stays null instead of becoming the string "null".
	 */
	private static Map<String, String> toStrings(DynamicObject row, String... fields) {
		Map<String, String> map = new HashMap<>(fields.length);
		for (String field : fields) {
			Object value = row.get(field);
			map.put(field, value == null ? null : String.valueOf(value));
		}
		return map;
	}
}
