/*
 * Backflushes components for manufacturing source bills: for each source entry it loads the
 * component stock list tied to the order entry, decides per component whether and how much to
 * backflush, pushes the passing rows into a target requisition or return bill through a conversion
 * rule, then saves, submits and audits that bill, rolling back created bills when a later step
 * fails. A second path recomputes backflush status: it compares expected component quantities with
 * already-backflushed quantities from StockBackFlushUtils, rates each component, rolls those rates
 * up per source entry and writes them back to the source bill entries. Parameter maps carry header
 * keys such as billentity, operationkey, stockname, targetname and botpid, plus a billentry map
 * keyed by entry id. Results travel as strings: empty means success, "F" means nothing to
 * backflush, "audit" means skipped, and any other text is an error message.
 */
package kd.scmc.im.common.mdc.utils;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.helper.api.InvRealAccQueryService;

import org.apache.commons.lang.StringUtils;

/**
 * <p>自动倒冲工具类
 */
public class AutoBackFlushUtils {
	/**
	 * Only static helpers live here, so instances are not created.
	 */
	private AutoBackFlushUtils() {
	}

	/**
	 * Parameter-map key holding the source bill entity name; it also selects the source bill code,
	 * the backflush time and the process-bill handling.
	 */
	private static final String KEY_BILLENTITY = "billentity";
	private static Log logger = LogFactory.getLog(AutoBackFlushUtils.class);

	/**
	 * Delegates straight to backFlushbatch and returns its per-bill message map.
	 */
	public static Map<Long, String> backFlushbatchTX(List<Map<String, Object>> bfParam, boolean isOpenTX) {
		return backFlushbatch(bfParam);
	}

	/**
	 * Runs one backflush per parameter map and gathers the messages by bill id. A KDBizException
	 * becomes that bill's message instead of stopping the batch; other runtime exceptions still
	 * propagate. When two maps share an id their messages are concatenated, so one bill can report
	 * several entries' results.
	 */
	public static Map<Long, String> backFlushbatch(List<Map<String, Object>> bfParam) {
		Map<Long, String> bfRes = new HashMap<>(16);
		for (Map<String, Object> objInfo : bfParam) {
			String backFlushRes = "";
			try {
				backFlushRes = autoBackFlush(objInfo);
			} catch (KDBizException e1) {
				logger.error(e1);
				backFlushRes = e1.getMessage();
			}
			String oldRes = bfRes.get((Long) objInfo.get("id"));
			if (oldRes != null) {
				bfRes.put((Long) objInfo.get("id"), oldRes + backFlushRes);
			} else {
				bfRes.put((Long) objInfo.get("id"), backFlushRes);
			}
		}
		return bfRes;
	}

	@SuppressWarnings("unused")
	private static void batchUpdateBFStatus(List<Map<String, Object>> bfParam) {
		List<Object> entryIdList = new ArrayList<>(10);
		String entityName = "";
		for (Map<String, Object> objInfo : bfParam) {
			entityName = (String) objInfo.get(KEY_BILLENTITY);
			Map<Object, Map<String, Object>> objEntryInfo = (Map<Object, Map<String, Object>>) objInfo
						.get("billentry");
			for (Map.Entry<Object, Map<String, Object>> entry : objEntryInfo.entrySet()) {
				entryIdList.add(entry.getKey());
			}
		}
		updateBFStatusByEntryId(entryIdList, entityName);
	}

	/**
	 * Recomputes backflush status for the given source entries. The flow is: query the bills,
	 * compute the expected quantity per component (getBFQty), fetch the already-backflushed
	 * quantity per component, rate each component (updateStockBFStatus), roll the ratings up per
	 * source entry (updateSourceBFStatus), then persist them (updateSourceBFStatusById). Entities
	 * other than the four listed return at once with nothing changed.
	 */
	public static void updateBFStatusByEntryId(List<Object> entryIdList, String entityName) {
		if (!entityName.equals("im_mdc_mftmanuinbill") && !entityName.equals("pom_mftorderreport")
					&& !entityName.equals("sfc_processreportbill") && !entityName.equals("im_mdc_mftreturnbill")) {
			return;
		}
		String selectString = "id,billno";
		// Defaults suit im_mdc_mftmanuinbill (code "A", billentry fields); report bills switch to
		// sumentry fields and their own completed-quantity field. The code is the first part of
		// every component key, so it must match what StockBackFlushUtils stores.
		String sourcebill = "A";
		String baseqtyName = "billentry.baseqty";
		String entryIdName = "billentry.id";
		if (entityName.equals("im_mdc_mftmanuinbill")) {
			selectString = StockBackFlushUtils.getMftInBillSelects();
		} else if (entityName.equals("pom_mftorderreport")) {
			selectString = StockBackFlushUtils.getMftOrderReportSelects();
			entryIdName = "sumentry.id";
			sourcebill = "B";
			baseqtyName = "sumentry.completbsqty";
		} else if (entityName.equals("sfc_processreportbill")) {
			selectString = StockBackFlushUtils.getSfcReportSelects();
			entryIdName = "sumentry.id";
			sourcebill = "C";
			baseqtyName = "sumentry.completbaseqty";
		} else if (entityName.equals("im_mdc_mftreturnbill")) {
			sourcebill = "G";
			selectString = StockBackFlushUtils.getMftInBillSelects();
		}

		// Ids may arrive as any type, so each is parsed from its string form into a Long for the
		// "in" filter and the later contains checks.
		List<Long> entryIds = entryIdList.stream().map(e -> Long.parseLong(e.toString())).collect(Collectors.toList());
		QFilter q = new QFilter(entryIdName, "in", entryIds);
		DynamicObjectCollection bills = QueryServiceHelper.query(entityName, selectString, new QFilter[] { q });

		Map<Object, Set<String>> billInfo = new HashMap<>(16);
		Map<String, BigDecimal> bfQty = new HashMap<>(16);
		Map<String, DynamicObject> bfStockEntry = new HashMap<>(16);
		List<String> existEntryIds = new ArrayList<>(10);
		// The four collections are filled here and shared by the later steps; existEntryIds lists
		// every key, formatted "code,sourceEntryId,stockEntryId".
		getBFQty(billInfo, bfQty, bfStockEntry, existEntryIds, bills, sourcebill, baseqtyName, entryIdName);

		Map<String, List<Object>> unExistRes = StockBackFlushUtils.getUnExistBFInfo(existEntryIds);
		Map<String, String> bfStatus = new HashMap<>(16);
		updateStockBFStatus(unExistRes, bfQty, bfStockEntry, bfStatus);

		Map<Object, String> sourceBFStatus = new HashMap<>(16);
		updateSourceBFStatus(sourceBFStatus, billInfo, bfStatus);
		updateSourceBFStatusById(entryIds, sourceBFStatus, entityName, entryIdName);
	}

	/**
	 * Writes the rolled-up status onto each matching entry. An entry that was requested but has no
	 * computed status gets "F", because no component of it was rated. Entries of loaded bills that
	 * were not requested keep their stored value. All loaded bills are saved in one update call.
	 */
	public static void updateSourceBFStatusById(List<Long> entryIds, Map<Object, String> sourceBFStatus,
				String entityName, String entryIdName) {
		StringBuilder sels = new StringBuilder();
		String billEntryKey = "";
		// Manufacturing inbound and return bills keep their lines in billentry, report bills in
		// sumentry; another entity leaves the select list and entry key empty.
		if ("im_mdc_mftmanuinbill".equals(entityName) || "im_mdc_mftreturnbill".equals(entityName)) {
			sels.append("billno,billentry,billentry.backflushstatus");
			billEntryKey = "billentry";
		} else if ("pom_mftorderreport".equals(entityName)) {
			sels.append("billno,sumentry,sumentry.backflushstatus");
			billEntryKey = "sumentry";
		} else if ("sfc_processreportbill".equals(entityName)) {
			sels.append("billno,sumentry,sumentry.backflushstatus");
			billEntryKey = "sumentry";
		}
		DynamicObject[] loads = BusinessDataServiceHelper.load(entityName, sels.toString(),
					new QFilter[] { new QFilter(entryIdName, "in", entryIds) });
		for (DynamicObject load : loads) {
			DynamicObjectCollection billentrys = load.getDynamicObjectCollection(billEntryKey);
			for (DynamicObject billentry : billentrys) {
				String bfstatus = sourceBFStatus.get(billentry.getPkValue());
				if (bfstatus != null) {
					billentry.set("backflushstatus", bfstatus);
				} else {
					if (entryIds.contains((Long) billentry.getPkValue())) {
						billentry.set("backflushstatus", "F");
					}
				}

				logger.info("------AutoBackFlushUtils------单据[" + load.getString("billno") + "]最终设置倒冲标识为："
							+ billentry.getString("backflushstatus"));
			}
		}
		SaveServiceHelper.update(loads);
	}

	/**
	 * Turns the component ratings of each source entry into one entry status, starting from "B".
	 * Components rated "F" are set aside first. Examples with three components: F,F,F gives "F";
	 * F,A,A gives "A"; C,C,C gives "C"; C,E,F gives "E"; A,C,F stays "B". The C test runs before
	 * the E test, so all-C never becomes "E"; a component rated "B" or left unrated matches no
	 * counter and keeps the result at "B".
	 */
	public static void updateSourceBFStatus(Map<Object, String> sourceBFStatus, Map<Object, Set<String>> billInfo,
				Map<String, String> bfStatus) {
		String sourceStatus;
		for (Map.Entry<Object, Set<String>> bill : billInfo.entrySet()) {
			Object key = bill.getKey();
			Set<String> values = bill.getValue();
			sourceStatus = "B";
			int a = 0;
			int c = 0;
			int f = 0;
			int e = 0;
			for (String value : values) {
				String bfstatus = bfStatus.get(value);
				if ("A".equals(bfstatus)) {
					a++;
				} else if ("C".equals(bfstatus)) {
					c++;
				} else if ("F".equals(bfstatus)) {
					f++;
				} else if ("E".equals(bfstatus)) {
					e++;
				}
			}

			if (values.size() - f == 0) {
				sourceStatus = "F";
			} else if (values.size() - f == a) {
				sourceStatus = "A";
			} else if (values.size() - f == c) {
				sourceStatus = "C";
			} else if (values.size() - f == (c + e)) {
				sourceStatus = "E";
			}
			sourceBFStatus.put(key, sourceStatus);

			logger.info("------AutoBackFlushUtils------倒冲标识统计：未倒冲A." + a + " 全部倒冲C." + c + " 不倒冲F." + f
						+ " 超额倒冲E." + e);
		}
	}

	/**
	 * Rates each component whose backflushed quantity was returned, comparing it with the expected
	 * quantity. With expected 10: backflushed 0 gives "A", 4 gives "B", 10 gives "C", 12 gives
	 * "E"; expected 0 with backflushed 0 gives "F". Each key here is looked up in bfStockEntry and
	 * bfQty, so it must be one of the keys getBFQty produced.
	 */
	private static void updateStockBFStatus(Map<String, List<Object>> unExistRes, Map<String, BigDecimal> bfQty,
				Map<String, DynamicObject> bfStockEntry, Map<String, String> bfStatus) {
		for (Map.Entry<String, List<Object>> resInfo : unExistRes.entrySet()) {
			String key = resInfo.getKey();
			List<Object> list = resInfo.getValue();
			BigDecimal actissuebfqty = (BigDecimal) list.get(0);
			DynamicObject stockEntry = bfStockEntry.get(key);
			// qtytype 为 B 时用实际发料数量来比较
			if ("B".equals(stockEntry.getString("qtytype"))) {
				actissuebfqty = stockEntry.getBigDecimal("actissueqty");
			}

			BigDecimal canbfqty = bfQty.get(key);

			if (canbfqty.compareTo(BigDecimal.ZERO) == 0 && actissuebfqty.compareTo(BigDecimal.ZERO) == 0) {
				bfStatus.put(key, "F");
				continue;
			}

			if (actissuebfqty.compareTo(BigDecimal.ZERO) == 0) {
				bfStatus.put(key, "A");
				continue;
			}
			if (actissuebfqty.compareTo(canbfqty) < 0) {
				bfStatus.put(key, "B");
				continue;
			}
			if (actissuebfqty.compareTo(canbfqty) == 0) {
				bfStatus.put(key, "C");
				continue;
			}
			if (actissuebfqty.compareTo(canbfqty) > 0) {
				bfStatus.put(key, "E");
			}
		}
	}

	/**
	 * For each bill/component pair from StockBackFlushUtils.getBFBillInfo, computes the expected
	 * backflush quantity and files it under a composite key. Negative or zero expectations are
	 * stored as zero, so they can only lead to "A" or "F". billInfo collects every key under its
	 * source entry id, which is what the roll-up later groups by.
	 */
	private static void getBFQty(Map<Object, Set<String>> billInfo, Map<String, BigDecimal> bfQty,
				Map<String, DynamicObject> bfStockEntry, List<String> existEntryIds, DynamicObjectCollection bills,
				String sourcebill, String baseqtyName, String entryIdName) {
		List<List<Object>> bfBillInfo = StockBackFlushUtils.getBFBillInfo(bills, sourcebill, null);
		logger.info("------AutoBackFlushUtils.getBFQty------bfBillInfo大小为：" + bfBillInfo.size());
		for (List<Object> grid : bfBillInfo) {
			DynamicObject bill = (DynamicObject) grid.get(0);
			DynamicObject stockEntry = (DynamicObject) grid.get(1);
			DynamicObject stockDym = (DynamicObject) grid.get(2);
			BigDecimal canbfqty = StockBackFlushUtils.getCanBFQty(stockEntry, stockDym, bill, baseqtyName, sourcebill);
			if (canbfqty.compareTo(BigDecimal.ZERO) <= 0) {
				canbfqty = BigDecimal.ZERO;
			}

			Object entryId = bill.get(entryIdName);
			Set<String> set = billInfo.get(entryId);
			if (set == null) {
				set = new HashSet<>(10);
			}

			Object stockentryid = stockEntry.getPkValue();
			// Key format "code,sourceEntryId,stockEntryId", e.g. "B,1001,2002"; dealStock builds
			// the same shape, and the backflushed-quantity lookup expects it.
			String idStr = sourcebill + "," + entryId.toString() + "," + stockentryid.toString();
			set.add(idStr);
			existEntryIds.add(idStr);
			bfQty.put(idStr, canbfqty);
			logger.info("------AutoBackFlushUtils------应倒冲数量为：" + sourcebill + "+" + idStr + "+" + canbfqty);

			billInfo.put(entryId, set);

			bfStockEntry.put(idStr, stockEntry);
		}

	}

	/**
	 * Loads the component stock lists for all order entries named across the maps and indexes them
	 * by order entry id. stockname is taken from the last map; with an empty list the default
	 * pom_mftstock is queried with an empty id set.
	 */
	public static Map<Object, DynamicObject> batchLoadStock(List<Map<String, Object>> bfParam) {
		Set<Object> orderEntryIdList = new HashSet<>(10);
		String stockName = "pom_mftstock";
		for (Map<String, Object> objInfo : bfParam) {
			stockName = (String) objInfo.get("stockname");
			Map<Object, Map<String, Object>> objEntryInfo = (Map<Object, Map<String, Object>>) objInfo
						.get("billentry");
			for (Map.Entry<Object, Map<String, Object>> entry : objEntryInfo.entrySet()) {
				Map<String, Object> value = entry.getValue();
				orderEntryIdList.add(value.get("orderentryid"));
			}
		}
		return batchLoadStockByOrderEntryId(orderEntryIdList, stockName);
	}

	private static Map<Object, DynamicObject> batchLoadStockByOrderEntryId(Set<Object> orderEntryIdList,
				String stockName) {
		Map<Object, DynamicObject> stockMap = new HashMap<>(16);
		// Stock lists whose orderentryid reference is empty are left out of the result map.
		QFilter qfilter = new QFilter("orderentryid", "in", orderEntryIdList);
		DynamicObject[] mftStock = BusinessDataServiceHelper.load(stockName, "transactiontypeid,"
					+ "transactiontypeid.isbackflush,transactiontypeid.backflushmore,orderentryid,baseqty,stockentry,stockentry.cansendqty,stockentry.backflushtime,"
					+ "stockentry.materialid,stockentry.materialunitid,stockentry.feedingqty,stockentry.qtytype,stockentry.overissuecontrl,"
					+ "stockentry.demandqty,stockentry.fixscrap,stockentry.qtynumerator,stockentry.qtydenominator,stockentry.lackraitioqty,stockentry.rejectedqty,"
					+ "stockentry.actissueqty,stockentry.issuemode,stockentry.isbackflush,stockentry.iskeypart,stockentry.isbulkmaterial,stockentry.qtytype",
					new QFilter[] { qfilter });
		for (DynamicObject stock : mftStock) {
			DynamicObject orderEntry = stock.getDynamicObject("orderentryid");
			if (orderEntry != null) {
				stockMap.put(orderEntry.getPkValue(), stock);
			}
		}
		return stockMap;
	}

	@SuppressWarnings("unchecked")
	private static String autoBackFlush(Map<String, Object> objInfo) {
		List<String> backFlushErrList = new ArrayList<>();
		// The three lists collect row numbers for the summary messages built by
		// dealbackFlushErrList.
		HashMap<String, List<Integer>> backFlushParam = new HashMap<>();
		backFlushParam.put("backFlushErrList", new ArrayList<>());
		backFlushParam.put("backFlushSuccessList", new ArrayList<>());
		backFlushParam.put("successedList", new ArrayList<>());
		String isSuccessToStock;
		Map<Object, Map<String, Object>> objEntryInfo = (Map<Object, Map<String, Object>>) objInfo
					.get("billentry");
		for (Map.Entry<Object, Map<String, Object>> entry : objEntryInfo.entrySet()) {
			isSuccessToStock = "audit";
			Map<String, Object> entryBFInfo = getEntryBFInfo(objInfo, entry.getKey());
			if ("pom_mftorder".equals(objInfo.get("ordername"))) {
				// entryBFInfo用于下推领料单的参数，里面包含目标单单据类型及规则
				isSuccessToStock = autoBackFlushStock(entryBFInfo);
			}
			dealInfo(isSuccessToStock, backFlushErrList, null, (String) entryBFInfo.get("operationkey"),
						(Integer) entryBFInfo.get("seq"), backFlushParam);
		}
		dealbackFlushErrList(backFlushParam, backFlushErrList);

		if (backFlushErrList.isEmpty()) {
			return "";
		}
		return objInfo.get("billno") + ":" + getListString(backFlushErrList);
	}

	/**
	 * Concatenates the messages with no separator, in the order they were added.
	 */
	private static String getListString(List<String> backFlushErrList) {
		StringBuilder sb = new StringBuilder();
		for (String str : backFlushErrList) {
			sb.append(str);

		}
		return sb.toString();
	}

	/**
	 * Appends up to three summary messages, in order: rows backflushed, rows with nothing to
	 * backflush, rows already fully backflushed. The row lists are inserted with List.toString, so
	 * rows 1 and 3 appear as "[1, 3]".
	 */
	public static void dealbackFlushErrList(Map<String, List<Integer>> backFlushParam,
				List<String> backFlushErrList) {
		if (!backFlushParam.get("backFlushSuccessList").isEmpty()) {
			backFlushErrList
						.add(String.format(ResManager.loadKDString("第%s行分录倒冲成功。", "AutoBackFlushUtils_19",
									"scmc-mm-mdc"),
									backFlushParam.get("backFlushSuccessList").toString()));
		}
		if (!backFlushParam.get("backFlushErrList").isEmpty()) {
			backFlushErrList
						.add(String.format(ResManager.loadKDString("第%s行分录没有需要倒冲的数据。", "AutoBackFlushUtils_20",
									"scmc-mm-mdc"),
									backFlushParam.get("backFlushErrList").toString()));
		}
		if (!backFlushParam.get("successedList").isEmpty()) {
			backFlushErrList
						.add(String.format(ResManager.loadKDString("第%s行分录已经全部倒冲。", "AutoBackFlushUtils_21",
									"scmc-mm-mdc"),
									backFlushParam.get("successedList").toString()));
		}
	}

	@SuppressWarnings("unchecked")
	public static void dealInfo(String isSuccessToStock, List<String> backFlushErrList, DynamicObject entryObj,
				String operationKey, int seq, Map<String, List<Integer>> backFlushParam) {
		if ("".equals(isSuccessToStock)) {
			if (entryObj != null) {
				entryObj.set("backflushstatus", "C");
			}
			backFlushParam.get("backFlushSuccessList").add(seq);
		} else if ("F".equals(isSuccessToStock)) {
			if (entryObj != null) {
				entryObj.set("backflushstatus", "F");
			}
			if ("backflush".equals(operationKey)) {
				backFlushParam.get("backFlushErrList").add(seq);
			}
		} else if (!"audit".equals(isSuccessToStock)) {
			String errorString = String.format(
						ResManager.loadKDString("第[%1$s]行分录 %2$s", "AutoBackFlushUtils_4", "scmc-mm-mdc"),
						String.valueOf(seq), isSuccessToStock);
			backFlushErrList.add(errorString);
		}
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> getEntryBFInfo(Map<String, Object> objInfo, Object pkValue) {
		Map<String, Object> bfParamMap = new HashMap<>(16);
		Map<Object, Map<String, Object>> objEntryInfo = (Map<Object, Map<String, Object>>) objInfo
					.get("billentry");
		// The entry map must exist for pkValue; map.get on its fields follows without a check.
		Map<String, Object> map = objEntryInfo.get(pkValue);
		bfParamMap.put("id", objInfo.get("id"));
		bfParamMap.put("billentity", objInfo.get("billentity"));
		bfParamMap.put("billno", objInfo.get("billno"));
		bfParamMap.put("operationkey", objInfo.get("operationkey"));
		bfParamMap.put("biztime", objInfo.get("biztime"));
		bfParamMap.put("ordername", objInfo.get("ordername"));
		bfParamMap.put("orderentry", objInfo.get("orderentry"));
		bfParamMap.put("stockname", objInfo.get("stockname"));
		bfParamMap.put("targetname", objInfo.get("targetname"));
		bfParamMap.put("botpid", objInfo.get("botpid"));

		bfParamMap.put("entryid", pkValue);
		bfParamMap.put("seq", map.get("seq"));
		bfParamMap.put("orderid", map.get("orderid"));
		bfParamMap.put("orderentryid", map.get("orderentryid"));
		bfParamMap.put("baseqty", map.get("baseqty"));

		String processStr = getProcessStr();
		if (Arrays.asList(processStr.split(",")).contains(objInfo.get("billentity").toString())) {
			bfParamMap.put("processseq", objInfo.get("processseq"));
			bfParamMap.put("oprno", objInfo.get("oprno"));
		}

		return bfParamMap;
	}

	/**
	 * Pushes one source entry's components into the target bill. The stock list is found by order
	 * entry id and only the first match is used. No stock list, or an audit run whose transaction
	 * type disables backflush, returns "audit" so the entry is skipped silently. No passing
	 * component returns "F". Otherwise the push result is returned, prefixed with an
	 * auto-backflush or manual-backflush failure label when it is not empty.
	 */
	public static String autoBackFlushStock(Map<String, Object> backFlushBillParam) {

		QFilter qfilter = new QFilter("orderentryid", "=", backFlushBillParam.get("orderentryid"));
		DynamicObject[] mftStocks = BusinessDataServiceHelper.load((String) backFlushBillParam.get("stockname"),
					getSelectPro((String) backFlushBillParam.get("stockname")),
					new QFilter[] { qfilter });

		if (mftStocks == null || mftStocks.length == 0) {
			return "audit";
		}
		DynamicObject mftStock = mftStocks[0];
		DynamicObject transactiontype = mftStock.getDynamicObject("transactiontypeid");
		// The transaction type decides whether an over-backflush beyond the sendable quantity may
		// be considered in qualityJudge.
		boolean backflushmore = transactiontype.getBoolean("backflushmore");
		boolean isbackflush = transactiontype.getBoolean("isbackflush");
		List<DynamicObject> needPushList = new ArrayList<>();
		// key为组件id， value为实际倒冲数量对应的默认值
		HashMap<Object, BigDecimal> defaultQtyList = new HashMap<>();
		if ("audit".equals(backFlushBillParam.get("operationkey")) && !isbackflush) {
			return "audit";
		}
		String backInfo = "";
		if ("audit".equals(backFlushBillParam.get("operationkey"))) {
			backInfo = ResManager.loadKDString("自动倒冲失败,", "AutoBackFlushUtils_6", "scmc-mm-mdc");
		} else if ("backflush".equals(backFlushBillParam.get("operationkey"))) {
			backInfo = ResManager.loadKDString("倒冲失败,", "AutoBackFlushUtils_7", "scmc-mm-mdc");
		}
		dealStock(mftStock, backFlushBillParam, backflushmore, needPushList, defaultQtyList);
		if (!needPushList.isEmpty()) {
			String autoPushAndSubmitStr = autoPushAndSubmit(mftStock, needPushList, defaultQtyList,
						backFlushBillParam);
			if ("".equals(autoPushAndSubmitStr)) {
				return "";
			} else {
				return backInfo + autoPushAndSubmitStr;
			}
		} else {
			return "F";
		}

	}

	/**
	 * Builds the stock-list field list; beginworkbf is added only for pom_mftstock because
	 * qualityJudge reads it only for that stock entity.
	 */
	private static String getSelectPro(String name) {
		String fields = "transactiontypeid,transactiontypeid.isbackflush,transactiontypeid.backflushmore,orderentryid,baseqty,"
					+ "stockentry,stockentry.cansendqty,stockentry.backflushtime,stockentry.materialid,stockentry.materialunitid,stockentry.feedingqty,"
					+ "stockentry.qtytype,stockentry.overissuecontrl,stockentry.demandqty,stockentry.fixscrap,stockentry.qtynumerator,stockentry.qtydenominator,"
					+ "stockentry.lackraitioqty,stockentry.rejectedqty,stockentry.actissueqty,stockentry.issuemode,stockentry.isbackflush,stockentry.iskeypart,"
					+ "stockentry.isbulkmaterial,stockentry.qtytype,stockentry.processseq,stockentry.oprno";
		if ("pom_mftstock".equals(name)) {
			return fields + ",stockentry.beginworkbf";
		} else {
			return fields;
		}

	}

	private static void dealStock(DynamicObject mftStock, Map<String, Object> backFlushBillParam,
				boolean backflushmore, List<DynamicObject> needPushList, HashMap<Object, BigDecimal> defaultQtyList) {
		BigDecimal baseQty = mftStock.getBigDecimal("baseqty");
		DynamicObjectCollection stockEntry = mftStock.getDynamicObjectCollection("stockentry");
		String sourceEntryid = backFlushBillParam.get("entryid").toString();
		String sourcebillentry = getSourcebillStr(backFlushBillParam.get(KEY_BILLENTITY).toString());

		List<String> existEntryIds = new ArrayList<>(10);
		// 构造组件分录集合
		for (int j = 0; j < stockEntry.size(); j++) {
			existEntryIds.add(sourcebillentry + "," + sourceEntryid + ","
						+ ((DynamicObject) stockEntry.get(j)).getPkValue().toString());
		}
		Map<String, List<Object>> unExistRes = StockBackFlushUtils.getUnExistBFInfo(existEntryIds);

		String processseqAndoprno = null;
		String processStr = getProcessStr();
		if (Arrays.asList(processStr.split(",")).contains(backFlushBillParam.get(KEY_BILLENTITY).toString())) {
			// Joined as "processseq@@oprno", e.g. "10@@0020", so both values must match together.
			processseqAndoprno = backFlushBillParam.get("processseq") + "@@" + backFlushBillParam.get("oprno");
		}
		for (int j = 0; j < stockEntry.size(); j++) {
			DynamicObject mftstockEntryObj = (DynamicObject) stockEntry.get(j);
			HashMap<String, Object> judgeParam = new HashMap<>();
			List<Object> list = unExistRes
						.get(sourcebillentry + "," + sourceEntryid + ","
									+ ((DynamicObject) stockEntry.get(j)).getPkValue().toString());
			if (list == null) {
				judgeParam.put("baseBFQty", BigDecimal.ZERO);
			} else {
				judgeParam.put("baseBFQty", list.get(0));
			}
			// 放行组件及本单标准用量、毛需求数量
			judgeParam.put("mftstockEntryObj", mftstockEntryObj);
			// accQty is this source entry's base quantity, and baseQty is the stock list's base
			// quantity; qualityJudge scales the component demand by their ratio.
			judgeParam.put("accQty", (BigDecimal) backFlushBillParam.get("baseqty"));
			judgeParam.put("baseQty", baseQty);
			judgeParam.put("backflushmore", backflushmore);

			HashMap<String, Object> judgeResult = qualityJudge(judgeParam, backFlushBillParam);

			boolean isPass = (Boolean) judgeResult.get("isPass");
			if (isPass) {
				if (Arrays.asList(processStr.split(",")).contains(backFlushBillParam.get(KEY_BILLENTITY).toString())) {
					String processseqAndoprno2 = mftstockEntryObj.get("processseq") + "@@"
								+ mftstockEntryObj.get("oprno");
					if (processseqAndoprno2.equals(processseqAndoprno)) {
						needPushList.add(mftstockEntryObj);
					}
				} else {
					needPushList.add(mftstockEntryObj);
				}
				BigDecimal qualitydefault = (BigDecimal) judgeResult.get("qualitydefault");
				defaultQtyList.put(mftstockEntryObj.getPkValue(), qualitydefault);
			}

		}

	}

	/**
	 * Bill types reported per process step; for these, components are also matched on process
	 * sequence and operation number.
	 */
	private static String getProcessStr() {
		return "sfc_processreportbill,sfc_protransferbill,sfc_manftech";
	}

	/**
	 * Maps the source entity to the one-letter code that begins the component key; any entity not
	 * listed, including im_mdc_mftmanuinbill, falls back to "A".
	 */
	private static String getSourcebillStr(String entityname) {
		String sourcebillStr = "A";
		if ("pom_mftorderreport".equals(entityname)) {
			sourcebillStr = "B";
		} else if ("sfc_processreportbill".equals(entityname)) {
			sourcebillStr = "C";
		} else if ("sfc_protransferbill".equals(entityname)) {
			sourcebillStr = "D";
		} else if ("sfc_manftech".equals(entityname)) {
			sourcebillStr = "F";
		} else if ("im_mdc_mftreturnbill".equals(entityname)) {
			sourcebillStr = "G";
		}
		return sourcebillStr;
	}

	// 下推目标单，并保存、提交、审核
	private static String autoPushAndSubmit(DynamicObject mftStock, List<DynamicObject> needPushList,
				HashMap<Object, BigDecimal> defaultQtyList, Map<String, Object> backFlushBillParam) {
		PushArgs pushArgs = new PushArgs();

		String targetBillName = (String) backFlushBillParam.get("targetname");
		pushArgs.setSourceEntityNumber((String) backFlushBillParam.get("stockname"));
		pushArgs.setTargetEntityNumber(targetBillName);

		pushArgs.setHasRight(false);
		pushArgs.setRuleId((String) backFlushBillParam.get("botpid"));
		pushArgs.setBuildConvReport(true);

		// Each selected row points at the stock list and one of its stockentry lines, so one
		// target bill can receive several components.
		List<ListSelectedRow> needPushRows = new ArrayList<>(needPushList.size());
		for (DynamicObject purId : needPushList) {
			ListSelectedRow srcBill1 = new ListSelectedRow(mftStock.getPkValue());
			srcBill1.setEntryEntityKey("stockentry");
			srcBill1.setEntryPrimaryKeyValue(purId.getPkValue());
			needPushRows.add(srcBill1);
		}
		if (needPushRows.isEmpty()) {
			return ResManager.loadKDString("对应的组件清单没有需要倒冲的数据。", "AutoBackFlushUtils_10",
						"scmc-mm-mdc");
		}
		pushArgs.setSelectedRows(needPushRows);

		ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);

		StringBuilder errMessage = new StringBuilder();
		errMessage.append(pushResult.getMessage());
		for (SourceBillReport billReport : pushResult.getBillReports()) {
			errMessage.append(billReport.getFailMessage());
		}
		// Appending a null message yields the text "null", which this check treats as no error.
		if (null != errMessage && !"null".equals(errMessage.toString()) && !"".equals(errMessage.toString())) {
			if (StringUtils.equals("im_mdc_mftreturnorder", targetBillName)) {
				return String.format(ResManager.loadKDString("下推退料单失败:%s", "AutoBackFlushUtils_26",
							"scmc-mm-mdc"), errMessage);
			}
			return String.format(ResManager.loadKDString("下推领料单失败:%s", "AutoBackFlushUtils_11",
						"scmc-mm-mdc"), errMessage);
		}

		MainEntityType targetMainType = EntityMetadataCache
					.getDataEntityType((String) backFlushBillParam.get("targetname"));
		List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence,
					targetMainType);
		// Quantities must be set before matching and saving, because handleTarget matches rows on
		// srcbillentryid and then overwrites it.
		handleTarget(targetBillObjs, defaultQtyList, backFlushBillParam);

		List<DynamicObject> needBackFlushTargetBills = new ArrayList<>(16);
		for (DynamicObject targetBillObj : targetBillObjs) {
			boolean isAutoMatch = targetBillObj.getBoolean("isautomatch");
			if (isAutoMatch) {
				needBackFlushTargetBills.add(targetBillObj);
			}
		}
		if (needBackFlushTargetBills != null && needBackFlushTargetBills.size() > 0) {
			// Only bills flagged isautomatch get the matching rule; a non-empty result aborts
			// before anything is saved.
			String ruleRes = StockBackFlushUtils.handleMatchingRule(needBackFlushTargetBills, "false", null, null);
			if (!"".equals(ruleRes)) {
				return ruleRes;
			}
		}

		// 保存
		String billName = (String) backFlushBillParam.get("targetname");
		OperateOption saveOption = getOperateOption();
		OperationResult saveResult = OperationServiceHelper.executeOperate("save", billName,
					targetBillObjs.toArray(new DynamicObject[0]), saveOption);
		if (!saveResult.isSuccess()) {
			if ("im_mdc_mftreturnorder".equals(billName)) {
				return String.format(
							ResManager.loadKDString("保存退料单失败：%s", "AutoBackFlushUtils_22", "scmc-mm-mdc"),
							getErrDetail(saveResult));
			}
			return String.format(ResManager.loadKDString("保存领料单失败：%s", "AutoBackFlushUtils_12",
						"scmc-mm-mdc"), getErrDetail(saveResult));
		}
		List<Object> saveSuccessPkIds = saveResult.getSuccessPkIds();
		// 提交
		OperateOption submitOption = getOperateOption();
		OperationResult submitResult = OperationServiceHelper.executeOperate("submit",
					(String) backFlushBillParam.get("targetname"), saveSuccessPkIds.toArray(), submitOption);
		if (!submitResult.isSuccess()) {
			// The rollback outcome is not checked here; the submit failure message is returned
			// either way.
			delFaildResult(saveSuccessPkIds, backFlushBillParam);
			if ("im_mdc_mftreturnorder".equals(billName)) {
				return String.format(
							ResManager.loadKDString("提交退料单失败：%s", "AutoBackFlushUtils_23", "scmc-mm-mdc"),
							getErrDetail(submitResult));
			}
			return String.format(ResManager.loadKDString("提交领料单失败：%s", "AutoBackFlushUtils_13",
						"scmc-mm-mdc"), getErrDetail(submitResult));
		}
		List<Object> successPkIds = submitResult.getSuccessPkIds();
		// 审核
		OperationResult auditResult = OperationServiceHelper.executeOperate("audit",
					(String) backFlushBillParam.get("targetname"), submitResult.getSuccessPkIds().toArray(),
					submitOption);
		if (!auditResult.isSuccess()) {
			// "success" from the rollback means every bill ended up audited, so the run counts as
			// success. An empty string means the bills were rolled back and the audit error is
			// reported; anything else means the rollback itself failed and bills may remain.
			String res = delFaildResult(successPkIds, backFlushBillParam);
			if ("success".equals(res)) {
				return "";
			} else if ("".equals(res)) {
				if ("im_mdc_mftreturnorder".equals(billName)) {
					return String.format(
								ResManager.loadKDString("审核退料单失败：%s", "AutoBackFlushUtils_24", "scmc-mm-mdc"),
								getErrDetail(auditResult));
				}
				return String.format(ResManager.loadKDString("审核领料单失败：%s", "AutoBackFlushUtils_14",
							"scmc-mm-mdc"), getErrDetail(auditResult));
			} else {
				if ("im_mdc_mftreturnorder".equals(billName)) {
					return ResManager.loadKDString("审核退料单失败，可能会存在未删除的退料单。", "AutoBackFlushUtils_25",
								"scmc-mm-mdc");
				}
				return ResManager.loadKDString("审核领料单失败，可能会存在未删除的领料单。", "AutoBackFlushUtils_15",
							"scmc-mm-mdc");
			}
		}
		return "";
	}

	/**
	 * Reloads the bills' statuses after a failed step. If every one is audited ("C") nothing is
	 * undone and "success" is returned; otherwise all loaded bills, audited ones included, are
	 * handed to delFaildResultDym for removal.
	 */
	private static String delFaildResult(List<Object> successPkIds, Map<String, Object> backFlushBillParam) {
		List<Object> auditPkIds = new ArrayList<>(successPkIds.size());
		List<DynamicObject> purinBillDymList = new ArrayList<>(successPkIds.size());
		DynamicObject[] loads = BusinessDataServiceHelper.load((String) backFlushBillParam.get("targetname"),
					"billstatus", new QFilter[] { new QFilter("id", "in", successPkIds) });
		for (DynamicObject load : loads) {
			purinBillDymList.add(load);

			if (!"C".equals(load.getString("billstatus"))) {
				auditPkIds.add(load.getPkValue());
			}
		}
		if (auditPkIds.isEmpty()) {
			return "success";
		}
		return delFaildResultDym(purinBillDymList, backFlushBillParam);
	}

	/**
	 * Undoes bills by status: audited bills are unaudited, submitted ("B") bills are unsubmitted,
	 * and both then join the others for deletion. The first step that fails stops the sequence and
	 * returns its message, so later steps do not run; an empty string means all bills were
	 * deleted.
	 */
	private static String delFaildResultDym(List<DynamicObject> purinBillDymList,
				Map<String, Object> backFlushBillParam) {
		Set<Object> auditPkIds = Sets.newHashSetWithExpectedSize(purinBillDymList.size());
		Set<Object> submitPkIds = Sets.newHashSetWithExpectedSize(purinBillDymList.size());
		Set<Object> delPkIds = Sets.newHashSetWithExpectedSize(purinBillDymList.size());
		OperateOption option = getOperateOption();
		for (DynamicObject purinBillDym : purinBillDymList) {
			if ("C".equals(purinBillDym.getString("billstatus"))) {
				auditPkIds.add(purinBillDym.getPkValue());
			} else if ("B".equals(purinBillDym.getString("billstatus"))) {
				submitPkIds.add(purinBillDym.getPkValue());
			} else {
				delPkIds.add(purinBillDym.getPkValue());
			}

		}
		if (!auditPkIds.isEmpty()) {
			OperationResult unAuditResult = OperationServiceHelper.executeOperate("unaudit",
						(String) backFlushBillParam.get("targetname"), auditPkIds.toArray(), option);
			if (!unAuditResult.isSuccess()) {
				logger.info("unaudit倒冲领料单失败：" + auditPkIds.toArray() + getErrDetail(unAuditResult));
				return ResManager.loadKDString("反审核倒冲领料单失败", "AutoBackFlushUtils_16",
							"scmc-mm-mdc");
			}
			delPkIds.addAll(auditPkIds);
		}
		if (!submitPkIds.isEmpty()) {
			OperationResult unSubmitResult = OperationServiceHelper.executeOperate("unsubmit",
						(String) backFlushBillParam.get("targetname"), submitPkIds.toArray(), option);
			if (!unSubmitResult.isSuccess()) {
				logger.info("unsubmit倒冲领料单失败：" + submitPkIds.toArray() + getErrDetail(unSubmitResult));
				return ResManager.loadKDString("撤销倒冲领料单失败", "AutoBackFlushUtils_17",
							"scmc-mm-mdc");
			}
			delPkIds.addAll(submitPkIds);
		}

		OperationResult delResult = OperationServiceHelper.executeOperate("delete",
					(String) backFlushBillParam.get("targetname"), delPkIds.toArray(), option);
		if (!delResult.isSuccess()) {
			logger.info("delete倒冲领料单失败：" + delPkIds.toArray() + getErrDetail(delResult));
			return ResManager.loadKDString("删除倒冲领料单失败", "AutoBackFlushUtils_18", "scmc-mm-mdc");

		}

		return "";
	}

	/**
	 * Every save, submit, audit and rollback call uses these settings, so warnings, interactive
	 * prompts and validation prompts do not halt the automatic run.
	 */
	private static OperateOption getOperateOption() {
		OperateOption saveOption = OperateOption.create();
		saveOption.setVariableValue("ignorewarn", String.valueOf(true));
		saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
		saveOption.setVariableValue("strictvalidation", String.valueOf(true));
		saveOption.setVariableValue("ignoreValidation", String.valueOf(true));
		saveOption.setVariableValue("WF", "false");
		return saveOption;
	}

	/**
	 * Prepares pushed target bills: sets the business date from the source bill and, for each
	 * target line whose source is a component with a computed quantity, writes the base quantity
	 * rounded to the base unit's precision and the converted unit and second-unit quantities.
	 * Afterwards every line's source fields are pointed at the inbound or report bill instead of
	 * the stock list; this must come after the quantity matching, which relies on the original
	 * srcbillentryid.
	 */
	private static void handleTarget(List<DynamicObject> targetBillObjs, HashMap<Object, BigDecimal> defaultQtyList,
				Map<String, Object> backFlushBillParam) {
		for (int j = 0; j < targetBillObjs.size(); j++) {
			DynamicObject targetBillObj = targetBillObjs.get(j);
			targetBillObj.set("biztime", backFlushBillParam.get("biztime"));

			DynamicObjectCollection coll = targetBillObj.getDynamicObjectCollection("billentry");
			for (int i = 0; i < coll.size(); i++) {
				DynamicObject mftorderEntryObj = (DynamicObject) coll.get(i);
				DynamicObject masterid = mftorderEntryObj.getDynamicObject("material").getDynamicObject("masterid");
				// 单位
				DynamicObject unit = mftorderEntryObj.getDynamicObject("unit");
				// 基本单位
				DynamicObject baseunit = mftorderEntryObj.getDynamicObject("baseunit");
				// 第二单位
				DynamicObject unit2nd = mftorderEntryObj.getDynamicObject("unit2nd");

				for (Map.Entry<Object, BigDecimal> entry : defaultQtyList.entrySet()) {
					if (entry.getKey().equals(mftorderEntryObj.get("srcbillentryid"))) {
						mftorderEntryObj.set("qty", getQtyByUnit(masterid, baseunit, unit, entry.getValue()));
						mftorderEntryObj.set("baseqty", processPrecision(entry.getValue(), baseunit));
						mftorderEntryObj.set("qtyunit2nd",
									getQtyByUnit(masterid, baseunit, unit2nd, entry.getValue()));
					}
				}
				mftorderEntryObj.set("srcbillnumber", backFlushBillParam.get("billno"));
				mftorderEntryObj.set("srcbillid", backFlushBillParam.get("id"));
				mftorderEntryObj.set("srcbillentryid", backFlushBillParam.get("entryid"));
				mftorderEntryObj.set("srcbillentity", backFlushBillParam.get(KEY_BILLENTITY));
			}
		}
		// 改变日期
		StockBackFlushUtils.initBookDate(targetBillObjs);
	}

	/**
	 * Decides whether one component passes and how much to backflush. The source bill type fixes
	 * the backflush time: "A" for inbound bills, "B" for report and transfer bills, "C" for
	 * sfc_manftech. Time "C" needs isbackflush "B", issuemode "A" and beginworkbf set; the other
	 * times need a matching backflushtime, isbackflush "B", issuemode not "C" and beginworkbf
	 * clear. A bill type not listed leaves the time empty, and the component then fails unless its
	 * backflushtime is also empty.
	 */
	private static HashMap<String, Object> qualityJudge(HashMap<String, Object> judgeParam,
				Map<String, Object> backFlushBillParam) {
		BigDecimal qualityA = (BigDecimal) judgeParam.get("accQty");
		HashMap<String, Object> result = new HashMap<>();
		DynamicObject mftstockEntryObj = (DynamicObject) judgeParam.get("mftstockEntryObj");
		BigDecimal baseQty = (BigDecimal) judgeParam.get("baseQty");
		boolean backflushmore = (boolean) judgeParam.get("backflushmore");
		String backflushtime = mftstockEntryObj.getString("backflushtime");
		String overissuecontrl = mftstockEntryObj.getString("overissuecontrl");
		// 倒冲标识
		String isbackflush = mftstockEntryObj.getString("isbackflush");
		// 发料方式
		String issuemode = mftstockEntryObj.getString("issuemode");
		DynamicObject materialunitid = mftstockEntryObj.getDynamicObject("materialunitid");
		// 例如：公斤 根据全系统配置的精度
		int precision = materialunitid.getInt("precision");
		String newBackFlushTime = "";
		String billName = (String) backFlushBillParam.get(KEY_BILLENTITY);
		String stockName = (String) backFlushBillParam.get("stockname");
		// 入库类单据
		if ("im_mdc_mftmanuinbill".equals(billName) || "im_mdc_omcmplinbill".equals(billName)
					|| "im_mdc_ominbill".equals(billName) || "im_mdc_mftreturnbill".equals(billName)) {
			newBackFlushTime = "A";
		} else if ("pom_mftorderreport".equals(billName) || "sfc_processreportbill".equals(billName)
					|| "sfc_protransferbill".equals(billName)) {
			newBackFlushTime = "B";
		} else if ("sfc_manftech".equals(billName)) {
			newBackFlushTime = "C";
		}
		Boolean beginworkbf = Boolean.FALSE;
		if ("pom_mftstock".equals(stockName)) {
			beginworkbf = mftstockEntryObj.getBoolean("beginworkbf");
		}
		// 上机倒冲
		if ("C".equals(newBackFlushTime)) {
			if (!"B".equals(isbackflush) || !"A".equals(issuemode) || !beginworkbf) {
				result.put("isPass", Boolean.FALSE);
				return result;
			}
		} else {
			if (!newBackFlushTime.equals(backflushtime) || !"B".equals(isbackflush)
						|| "C".equals(issuemode) || beginworkbf) {
				result.put("isPass", Boolean.FALSE);
				return result;
			}
		}

		BigDecimal demandqty = mftstockEntryObj.getBigDecimal("demandqty");
		BigDecimal cansendqty = mftstockEntryObj.getBigDecimal("cansendqty");
		BigDecimal actissueqty = mftstockEntryObj.getBigDecimal("actissueqty");

		// 本次倒冲数量 * 材料毛需求数量 / 基本数量
		BigDecimal qualityT = qualityA.multiply(demandqty).divide(baseQty, precision, getRoundType(materialunitid));
		// qtytype 为 B 时按需求数量减实际发料数量计算
		if ("B".equals(mftstockEntryObj.getString("qtytype"))) {
			qualityT = demandqty.subtract(actissueqty);
			// 目标单为退料单时不倒冲
			if ("im_mdc_omreturnbill".equals(backFlushBillParam.get("targetname"))
						|| "im_mdc_mftreturnorder".equals(backFlushBillParam.get("targetname"))) {
				result.put("isPass", Boolean.FALSE);
				return result;
			}
		}
		// Return targets take the computed quantity as is. Otherwise it is capped at cansendqty
		// unless over-backflush is allowed and overissuecontrl is "A". Example: computed 10 with
		// cansendqty 6 gives 6; with cansendqty 0 the component fails.
		BigDecimal qualitydefault;
		if ("im_mdc_omreturnbill".equals(backFlushBillParam.get("targetname"))
					|| "im_mdc_mftreturnorder".equals(backFlushBillParam.get("targetname"))) {
			qualitydefault = qualityT;
		} else if (!backflushmore) {
			// 判断是否允许超额倒冲：不允许 && 应倒冲数量>可倒冲数量
			if (qualityT.compareTo(cansendqty) > 0) {
				if (cansendqty.compareTo(BigDecimal.ZERO) <= 0) {
					result.put("isPass", Boolean.FALSE);
					return result;
				}
				qualitydefault = cansendqty;
			} else {
				qualitydefault = qualityT;
			}

		} else {
			if ("A".equals(overissuecontrl)) {
				qualitydefault = qualityT;
			} else {
				if (qualityT.compareTo(cansendqty) > 0) {
					if (cansendqty.compareTo(BigDecimal.ZERO) <= 0) {
						result.put("isPass", Boolean.FALSE);
						return result;
					}
					qualitydefault = cansendqty;
				} else {
					qualitydefault = qualityT;
				}
			}
		}
		// 判断该数量是否大于0

		if (qualitydefault.compareTo(BigDecimal.ZERO) <= 0) {
			result.put("isPass", Boolean.FALSE);
			return result;
		}
		// 判断该数量是否大于已经倒冲的数量

		if (qualitydefault.compareTo((BigDecimal) judgeParam.get("baseBFQty")) <= 0) {
			result.put("isPass", Boolean.FALSE);
			return result;
		}
		result.put("qualitydefault", qualitydefault);
		result.put("isPass", Boolean.TRUE);
		return result;
	}

	/**
	 * <p>
	 * 根据基本数量获取某个单位的数量
	 */
	public static BigDecimal getQtyByUnit(DynamicObject masterid, DynamicObject baseunit, DynamicObject unit,
				BigDecimal baseqty) {
		if (unit == null) {
			return BigDecimal.ZERO;
		}
		// 基本单位和unit的换算关系
		DynamicObject muConv = BaseDataServiceHelper.getMUConv((Long) masterid.getPkValue(),
					(Long) baseunit.getPkValue(), (Long) unit.getPkValue());
		if (muConv == null) {
			return BigDecimal.ZERO;
		}
		BigDecimal numerator = muConv.getBigDecimal("numerator");
		BigDecimal denominator = muConv.getBigDecimal("denominator");
		int precision = unit.getInt("precision");
		return baseqty.multiply(numerator)
					.divide(denominator, precision, getRoundType(unit));
	}

	/**
	 * <p>
	 * 获取错误信息
	 */
	private static String getErrDetail(OperationResult optResult) {
		StringBuilder errDetail = new StringBuilder();
		errDetail.append(optResult.getMessage().replaceAll("</br>", ""));
		for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
			errDetail.append(errInfo.getMessage().replaceAll("</br>", ""));
		}
		return errDetail.toString();
	}

	/**
	 * <p>
	 * 处理倒冲数量按基本单位的精度处理
	 */
	public static BigDecimal processPrecision(BigDecimal qty, DynamicObject unit) {
		int precision = unit.getInt("precision");
		return qty.setScale(precision, getRoundType(unit));
	}

	/**
	 * Returns BigDecimal rounding-mode codes: "1" maps to 4 (ROUND_HALF_UP), "2" to 1
	 * (ROUND_DOWN), "3" and any other value to 0 (ROUND_UP). A null precisionaccount makes the
	 * string switch throw NullPointerException.
	 */
	public static int getRoundType(DynamicObject unit) {
		// 1四舍五入；2舍弃；3进位
		String precisionAccount = unit.getString("precisionaccount");
		int roundType = 0;
		switch (precisionAccount) {
			case "1":
				roundType = 4;
				break;
			case "2":
				roundType = 1;
				break;
			case "3":
				roundType = 0;
				break;
			default:
				break;
		}
		return roundType;
	}

	/**
	 * True only for an audit run whose source code is "A" or "C"; as "A" is also the fallback
	 * code, any unlisted entity counts as "A" here.
	 */
	private static boolean isFromSfcReportAudit(Map<String, Object> backFlushBillParam) {
		String sourcebillentry = getSourcebillStr(backFlushBillParam.get(KEY_BILLENTITY).toString());
		Set<String> cansourcebills = new HashSet<>(2);
		cansourcebills.add("A");
		cansourcebills.add("C");
		return cansourcebills.contains(sourcebillentry)
					&& "audit".equals(backFlushBillParam.get("operationkey"));
	}

	/**
	 * The "data" entry's string form serves as the cache key, so entries with equal inventory
	 * parameters share one query.
	 */
	private static String getInvParamKeyString(Map<String, Object> params) {
		return params.get("data").toString();
	}

	/**
	 * Caps target lines at the on-hand stock. The first pass queries inventory once per distinct
	 * parameter key and caches the rows. The second pass allocates that stock line by line, drops
	 * lines left at zero quantity, and drops bills left with no lines. Lines sharing a key draw on
	 * the same cached row, so earlier lines reduce what later ones can take.
	 */
	private static void initTargetByInvQty(List<DynamicObject> targetBillObjs, Map<String, Object> backFlushBillParam) {
		List<DynamicObject> removeList = new ArrayList<>(16);
		Map<String, List<Map<String, Object>>> invCacheMap = new HashMap<>(16);
		for (int j = 0; j < targetBillObjs.size(); j++) {
			DynamicObject targetBillObj = targetBillObjs.get(j);
			DynamicObjectCollection coll = targetBillObj.getDynamicObjectCollection("billentry");
			for (int i = 0; i < coll.size(); i++) {
				DynamicObject mftorderEntryObj = (DynamicObject) coll.get(i);

				Map<String, Object> params = StockBackFlushUtils.getInvQtyParams(mftorderEntryObj,
							targetBillObj.getDynamicObject("org"));
				String paramsKeyString = getInvParamKeyString(params);
				if (!invCacheMap.containsKey(paramsKeyString)) {
					InvRealAccQueryService invReal = new InvRealAccQueryService();
					List<Map<String, Object>> invQtys = invReal.invAccQueryExtForInner(params);
					DynamicObject material = mftorderEntryObj.getDynamicObject("material")
								.getDynamicObject("masterid");
					String materialName = material.getString("name");
					String materialNumber = material.getString("number");
					logger.info("查询即时库存" + materialName + materialNumber + params.toString() + "结果："
								+ invQtys.toString());
					invCacheMap.put(paramsKeyString, invQtys);
				}
			}
		}

		for (int j = 0; j < targetBillObjs.size(); j++) {
			DynamicObject targetBillObj = targetBillObjs.get(j);
			DynamicObjectCollection coll = targetBillObj.getDynamicObjectCollection("billentry");
			List<DynamicObject> removeEntryList = new ArrayList<>(16);
			for (int i = 0; i < coll.size(); i++) {
				DynamicObject mftorderEntryObj = (DynamicObject) coll.get(i);

				Map<String, Object> params = StockBackFlushUtils.getInvQtyParams(mftorderEntryObj,
							targetBillObj.getDynamicObject("org"));
				String paramsKeyString = getInvParamKeyString(params);
				List<Map<String, Object>> invQtys = invCacheMap.get(paramsKeyString);

				setInvQty(invQtys, mftorderEntryObj);

				if (mftorderEntryObj.getBigDecimal("qty").compareTo(BigDecimal.ZERO) == 0) {
					removeEntryList.add(mftorderEntryObj);
				}
			}
			// Removal happens after the scan so the collection is not changed while it is being
			// indexed.
			if (!removeEntryList.isEmpty()) {
				for (int i = 0; i < removeEntryList.size(); i++) {
					coll.remove(removeEntryList.get(i));
				}
			}
			if (coll == null || coll.isEmpty()) {
				removeList.add(targetBillObj);
			}
		}

		if (!removeList.isEmpty()) {
			for (int i = 0; i < removeList.size(); i++) {
				targetBillObjs.remove(removeList.get(i));
			}
		}

	}

	/**
	 * Uses only the first inventory row. With positive availability a line asking for more than is
	 * available is cut down to the available quantities, then availability is reduced by the
	 * line's original base quantity. Example: availability 8 and two lines of 5: the first keeps 5
	 * and leaves 3; the second is cut to 3 and leaves -2, so any further line with this key is set
	 * to zero. The return value is always empty.
	 */
	private static String setInvQty(List<Map<String, Object>> invQtys, DynamicObject entry) {
		BigDecimal avbbaseqty = BigDecimal.ZERO;
		Map<String, Object> map = null;
		if (invQtys != null && !invQtys.isEmpty()) {
			map = invQtys.get(0);
			// The stored value may be any number type, including the BigDecimal written back
			// below, so it is parsed from its string form.
			avbbaseqty = new BigDecimal(map.get("avbbaseqty").toString());
		}

		BigDecimal baseqty = entry.getBigDecimal("baseqty");
		if (map != null && avbbaseqty.compareTo(BigDecimal.ZERO) > 0) {
			if (map != null && baseqty.compareTo(avbbaseqty) > 0
						&& avbbaseqty.compareTo(BigDecimal.ZERO) > 0) {
				entry.set("baseqty", map.get("avbbaseqty"));
				entry.set("qtyunit2nd", map.get("avbbtndqty"));
				entry.set("qty", map.get("avbbqty"));
			}
			if (map != null) {
				map.put("avbbaseqty", avbbaseqty.subtract(baseqty));
			}
		} else {
			entry.set("baseqty", BigDecimal.ZERO);
			entry.set("qtyunit2nd", BigDecimal.ZERO);
			entry.set("qty", BigDecimal.ZERO);
		}

		return "";
	}

}
