/*
 * Sums the base quantities already pushed down into purchase receipt bills and purchase in-bills,
 * grouped either by purchase order entry id or by source system entry id. Both methods parse a
 * JSON id list and run grouped sum queries that skip virtual, charge-off and charged-off bills and
 * non-positive quantities. They merge the sums into one map keyed by entry id string, with up to
 * two keys per entry. The order-based path also drops in-bills whose link-up chain reaches a
 * receipt bill before summing them.
 */
package kd.scmc.im.mservice.botp;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scmc.im.mservice.api.botp.PoToReceiveBotpService;

/**
 * 采购订单下推已操作的收料通知单/采购入库单提供基准数量服务
 *
 */
public class PoToReceiveBotpServiceImpl implements PoToReceiveBotpService {

	/**
	 * Inner map key for the receipt bill sum; INBASEQTYSUM below is the key for the in-bill sum.
	 */
	private static final String RECEIVEBASEQTYSUM = "receiveBaseQtySum";

	private static final String INBASEQTYSUM = "inBaseQtySum";

	@Override
	public boolean checkVerUpdate() {
		return true;
	}

	/**
	 * 根据采购订单主表分录id获取下推收料通知单/采购入库单的已操作汇总基准数量
	 *
	 * @param paramMap -- coreBillEntryIds 采购订单主表分录id
	 */
	@Override
	public Map<String, Map<String, String>> getMainSumBaseQty(Map<String, String> paramMap) {
		Map<String, Map<String, String>> mainSumBaseQty = new HashMap<>(2);
		if (paramMap == null || paramMap.isEmpty()) {
			return mainSumBaseQty;
		}
		String coreBillEntryIds = paramMap.get("coreBillEntryIds");
		if (StringUtils.isBlank(coreBillEntryIds)) {
			return mainSumBaseQty;
		}
		// coreBillEntryIds is a JSON array of order entry ids. A null map, a blank string or an
		// empty array all give an empty map.
		List<Long> mainBillEntryIdList = (List<Long>) SerializationUtils.fromJsonString(coreBillEntryIds, List.class);
		if (mainBillEntryIdList.isEmpty()) {
			return mainSumBaseQty;
		}
		// The receipt bill's main table id is what link-up source rows are compared against
		// further down.
		TableDefine receiveBillTable = EntityMetadataCache.loadTableDefine("im_purreceivebill","im_purreceivebill");
		Long receiveTableId = receiveBillTable.getTableId();
		// 收料通知单的基准数量汇总
		QFilter qtyFilter = new QFilter("isvirtualbill", QCP.equals, "0").and("ischargeoff", QCP.equals, "0")
				.and("ischargeoffed", QCP.equals, "0").and("billentry.baseqty", QCP.large_than, BigDecimal.ZERO)
				.and("billentry.mainbillentryid", QCP.in, mainBillEntryIdList);
		DataSet receiveSumData = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_purreceivebill",
				"billentry.mainbillentryid as mainbillentryid, billentry.baseqty as baseqty", qtyFilter.toArray(), null)
				.groupBy(new String[] { "mainbillentryid" }).sum("baseqty").finish();
		if (receiveSumData != null) {
			for (Row row : receiveSumData) {
				Long mainBillEntryId = row.getLong("mainbillentryid");
				BigDecimal baseQtySum = row.getBigDecimal("baseqty");
				// Example: receipt entries of 3 and 5 for order entry 101 give "101" ->
				// {receiveBaseQtySum: "8"}.
				mainSumBaseQty.putIfAbsent(String.valueOf(mainBillEntryId), new HashMap<>(1));
				Map<String, String> sumBaseQty = mainSumBaseQty.get(String.valueOf(mainBillEntryId));
				sumBaseQty.put(RECEIVEBASEQTYSUM, baseQtySum.toPlainString());
			}
			receiveSumData.close();
		}
		// 采购入库单的基准数量汇总
		QFilter billFilter = new QFilter("billentry.mainbillentryid", QCP.in, mainBillEntryIdList);
		// Candidate in-bills are found by order entry id alone, without the quantity and
		// charge-off conditions, and their distinct ids are kept so they can be removed below.
		List<Object> inBillIdList = QueryServiceHelper.queryPrimaryKeys(this.getClass().getName(), "im_purinbill",
				billFilter.toArray(), null, -1);
		List<Object> distinctBillIds = inBillIdList.stream().distinct().collect(Collectors.toList());
		Long[] inBillIds = inBillIdList.stream().map(Long.class::cast).toArray(Long[]::new);
		// 过滤由收料通知单生成的采购入库单
		Map<Long, BFRowLinkUpNode> linkUpNodes = BFTrackerServiceHelper.loadBillLinkUpNodes("im_purinbill", inBillIds,
				false);
		// An in-bill is removed as soon as any of its source nodes lies in the receipt bill's main
		// table, so only in-bills with no receipt bill upstream add to inBaseQtySum.
		for (Entry<Long, BFRowLinkUpNode> linkUpNodeEntry : linkUpNodes.entrySet()) {
			Long inBillId = linkUpNodeEntry.getKey();
			BFRowLinkUpNode linkUpNode = linkUpNodeEntry.getValue();
			List<BFRowLinkUpNode> allSourceNodes = linkUpNode.findAllSourceNodes();
			for (BFRowLinkUpNode allSourceNode : allSourceNodes) {
				BFRowId rowId = allSourceNode.getRowId();
				Long mainTableId = rowId.getMainTableId();
				if (receiveTableId.equals(mainTableId)) {
					// 移除掉由收料通知单下推的采购入库单
					distinctBillIds.remove(inBillId);
					break;
				}
			}
		}
		// If every in-bill came from a receipt bill, the map holds only receipt sums.
		if (distinctBillIds.isEmpty()) {
			return mainSumBaseQty;
		}
		// The in-bill sum reuses the receipt filter, narrowed by the remaining in-bill ids. An
		// order entry with both kinds of sum ends with two keys in its inner map.
		qtyFilter.and("id", QCP.in, distinctBillIds);
		DataSet inSumData = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_purinbill",
				"billentry.mainbillentryid as mainbillentryid, billentry.baseqty as baseqty", qtyFilter.toArray(), null)
				.groupBy(new String[] { "mainbillentryid" }).sum("baseqty").finish();
		if (inSumData != null) {
			for (Row row : inSumData) {
				String mainBillEntryId = row.getString("mainbillentryid");
				BigDecimal baseQtySum = row.getBigDecimal("baseqty");
				// Entries already present from the receipt pass keep their receipt sum and gain
				// the in-bill sum beside it.
				mainSumBaseQty.putIfAbsent(mainBillEntryId, new HashMap<>(1));
				Map<String, String> sumBaseQty = mainSumBaseQty.get(mainBillEntryId);
				sumBaseQty.put(INBASEQTYSUM, baseQtySum.toPlainString());
			}
			inSumData.close();
		}
		return mainSumBaseQty;
	}

	/**
	 * 根据出库单分录id获取下推收料通知单/采购入库单的已操作汇总基准数量
	 */
	@Override
	public Map<String, Map<String, String>> getStockSumBaseQty(Map<String, String> paramMap) {
		Map<String, Map<String, String>> stockSumBaseQty = new HashMap<>(2);
		// salOutStockEntryIds is a JSON array of outbound entry ids, matched against the source
		// system entry id. Blank or empty input gives an empty map.
		String salOutStockEntryIds = paramMap.get("salOutStockEntryIds");
		if (StringUtils.isBlank(salOutStockEntryIds)) {
			return stockSumBaseQty;
		}
		List<String> stockEntryIdList = (List<String>) SerializationUtils.fromJsonString(salOutStockEntryIds,
				List.class);
		if (stockEntryIdList == null || stockEntryIdList.isEmpty()) {
			return stockSumBaseQty;
		}

		// 收料通知单的基准数量汇总
		QFilter qtyFilter = new QFilter("isvirtualbill", QCP.equals, "0").and("ischargeoff", QCP.equals, "0")
				.and("ischargeoffed", QCP.equals, "0").and("billentry.baseqty", QCP.large_than, BigDecimal.ZERO)
				.and("billentry.srcsysbillentryid", QCP.in, stockEntryIdList);
		// The receipt sum and the in-bill sum both use this same filter. Unlike the order-based
		// path, no in-bills are dropped by link-up source here.
		DataSet receiveSumData = QueryServiceHelper
				.queryDataSet(this.getClass().getName(), "im_purreceivebill",
						"billentry.srcsysbillentryid as srcsysbillentryid, billentry.baseqty as baseqty",
						qtyFilter.toArray(), null)
				.groupBy(new String[] { "srcsysbillentryid" }).sum("baseqty").finish();

		// 采购入库单的基准数量汇总
		DataSet inSumData = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_purinbill",
				"billentry.srcsysbillentryid as srcsysbillentryid, billentry.baseqty as baseqty", qtyFilter.toArray(),
				null).groupBy(new String[] { "srcsysbillentryid" }).sum("baseqty").finish();

		if (receiveSumData != null) {
			for (Row row : receiveSumData) {
				String srcSysBillEntryId = row.getString("srcsysbillentryid");
				BigDecimal baseQtySum = row.getBigDecimal("baseqty");
				// Example: outbound entry "7" with receipt quantity 4 and in-bill quantity 4 ends
				// as {receiveBaseQtySum: "4", inBaseQtySum: "4"}.
				stockSumBaseQty.putIfAbsent(srcSysBillEntryId, new HashMap<>(1));
				Map<String, String> sumBaseQty = stockSumBaseQty.get(srcSysBillEntryId);
				sumBaseQty.put(RECEIVEBASEQTYSUM, baseQtySum.toPlainString());
			}
			receiveSumData.close();
		}
		if (inSumData != null) {
			for (Row row : inSumData) {
				String srcSysBillEntryId = row.getString("srcsysbillentryid");
				BigDecimal baseQtySum = row.getBigDecimal("baseqty");
				stockSumBaseQty.putIfAbsent(srcSysBillEntryId, new HashMap<>(1));
				Map<String, String> sumBaseQty = stockSumBaseQty.get(srcSysBillEntryId);
				sumBaseQty.put(INBASEQTYSUM, baseQtySum.toPlainString());
			}
			inSumData.close();
		}
		return stockSumBaseQty;
	}

}
