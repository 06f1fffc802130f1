/*
 * Works out how much component material each inbound bill entry should have backflushed from its
 * linked issue order, compares that with what outbound issue bills actually issued, and writes a
 * status code back onto each entry. It can also record a batch of backflush results as one log
 * bill. delResLog first calls updateBFStatus, which runs updateBFStatusByEntryId, and then saves
 * the log. updateBFStatusByEntryId runs a fixed chain: getBFQty (through getBFBillInfo and
 * getCanBFQty) gives the should-quantity, getUnExistBFInfo gives the actual quantity,
 * updateStockBFStatus codes each BOM row, updateSourceBFStatus rolls the codes up per entry, and
 * updateSourceBFStatusById saves them. Every step shares one key: source type, entry id and BOM
 * entry id joined by commas, such as "A,101,202".
 */
package kd.scmc.im.common.mdc.utils;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Holds only static methods; the logger is the only state shared across calls.
 */
public class OMStockBackFlushUtils {

	private static final Log logger = LogFactory.getLog(OMStockBackFlushUtils.class);

	/**
	 * 封装倒冲日志单据
	 *
	 * @param opType 操作类型--倒冲/取消倒冲
	 */
	public static String delResLog(Map<DynamicObject, String> res, String opType) {
		// 修改倒冲状态
		updateBFStatus(res, opType);

		// The key is drawn from the sequence before saving so that billno can be built from it;
		// for example, key 123 gives billno "mo123".
		ORM orm = ORM.create();
		DynamicObject backFlushLog = orm.newDynamicObject("im_mdc_backflushlog");
		IDataEntityType type = backFlushLog.getDataEntityType();
		DBRoute rt = new DBRoute(type.getDBRouteKey());
		SequenceReader seqReader = new SequenceReader(rt);
		seqReader.autoSetPrimaryKey(new DynamicObject[] {backFlushLog}, type);
		backFlushLog.set("billstatus", "C");
		backFlushLog.set("billno", "mo" + backFlushLog.getPkValue());
		backFlushLog.set("createtime", TimeServiceHelper.now());
		backFlushLog.set("modifytime", TimeServiceHelper.now());
		backFlushLog.set("creator", UserServiceHelper.getCurrentUser("id"));
		backFlushLog.set("modifier", UserServiceHelper.getCurrentUser("id"));

		List<String> unExistEntryIds = new ArrayList<>();
		// Each map entry becomes one log row: the key supplies the source fields and the value is
		// the result text.
		for (Map.Entry<DynamicObject, String> result : res.entrySet()) {
			setLogBillEntry(result, backFlushLog, unExistEntryIds, opType);
		}

		SaveServiceHelper.save(new DynamicObject[] {backFlushLog});
		// Returns the key of the saved log bill as a string.
		return backFlushLog.getPkValue().toString();
	}

	/**
	 * Only keys whose sourcebillentry is "A" contribute ids, and NumberUtils.toLong turns a
	 * missing or non-numeric id into 0. If no key is "A", entityName stays empty and
	 * updateBFStatusByEntryId returns at once.
	 */
	private static void updateBFStatus(Map<DynamicObject, String> res, String opType) {
		List<Object> entryIdList = new ArrayList<>(10);
		String entityName = "";
		for (Map.Entry<DynamicObject, String> result : res.entrySet()) {
			DynamicObject key = result.getKey();
			String sourcebillentry = key.getString("sourcebillentry");
			String sourcebillentryid = key.getString("sourcebillentryid");
			if ("A".equals(sourcebillentry)) {
				// 生产入库单分录
				entryIdList.add(NumberUtils.toLong(sourcebillentryid));
				entityName = "im_mdc_omcmplinbill";
			}
		}
		updateBFStatusByEntryId(entryIdList, entityName);
	}


	/**
	 * For "unbackflush", an empty value means C and any other value F. For "backflush", "success"
	 * gives A, "E" gives E and any other value gives B, and the text of an empty, "success" or "E"
	 * value is replaced by a localized message. Any other opType leaves bfstatus empty and the
	 * value unchanged. The value must be non-null, because its length is read.
	 */
	private static void setLogBillEntry(Map.Entry<DynamicObject, String> result, DynamicObject backFlushLog,
										List<String> unExistEntryIds, String opType) {
		DynamicObject key = result.getKey();
		String value = result.getValue();
		String bfstatus = "";
		if ("unbackflush".equals(opType)) {
			if ("".equals(value)) {
				bfstatus = "C";
			} else {
				bfstatus = "F";
			}
		} else if ("backflush".equals(opType)) {
			if ("success".equals(value)) {
				bfstatus = "A";
			} else {
				bfstatus = "B";
			}
			if ("E".equals(value)) {
				bfstatus = "E";
			}

			if ("".equals(value)) {
				value = ResManager.loadKDString("手工终止任务。", "OMStockBackFlushUtils_0",
						"scmc-mm-mdc", new Object[0]);
			} else if ("success".equals(value)) {
				value = ResManager.loadKDString(" ", "OMStockBackFlushUtils_1",
						"scmc-mm-mdc", new Object[0]);
			} else if ("E".equals(value)) {
				value = ResManager.loadKDString("库存不足，部分倒冲。", "OMStockBackFlushUtils_2",
						"scmc-mm-mdc", new Object[0]);
			}
		}

		// Builds the same comma-joined key format that updateStockBFInfo and getUnExistBFInfo
		// parse.
		String sourcebillentry = key.getString("sourcebillentry");
		String sourcebillentryid = key.getString("sourcebillentryid");
		String stockentryid = key.getString("stockentryid");
		unExistEntryIds.add(sourcebillentry + "," + sourcebillentryid + "," + stockentryid);

		DynamicObjectCollection billEntrys = backFlushLog.getDynamicObjectCollection("billentry");
		DynamicObject billEntry = ORM.create().newDynamicObject("im_mdc_backflushlog.billentry");
		billEntry.set("bfstatus", bfstatus);
		billEntry.set("sourcebillentry", key.get("sourcebillentry"));
		billEntry.set("sourcebillno", key.get("sourcebillno"));
		billEntry.set("billseq", key.get("billseq"));
		billEntry.set("biztime", key.get("biztime"));
		billEntry.set("materialid", key.get("materialid"));
		billEntry.set("productid", key.get("productid"));
		billEntry.set("materielmasterid", key.get("materielmasterid"));
		// Long messages are cut to their first 999 characters plus five dots, so a 1200-character
		// message is stored as 1004 characters; the full text goes only to the log.
		if (value.length() > 1000) {
			logger.info("倒冲信息超长记录：" + value);
			billEntry.set("bfres", value.substring(0, 999) + ".....");
		} else {
			billEntry.set("bfres", value);
		}
		billEntry.set("sourcebillentryid", key.get("sourcebillentryid"));
		billEntry.set("stockid", key.get("stockid"));
		billEntry.set("sourcebillid", key.get("sourcebillid"));
		billEntry.set("stockentryid", key.get("stockentryid"));
		billEntrys.add(billEntry);
	}

	/**
	 * 根据map结构批量更新倒冲数量/时标
	 *
	 * @param unExistEntryIds 外键 + 分录标识 + BOM分录标识
	 */
	public static Map<String, List<Object>> updateStockBFInfo(List<String> unExistEntryIds, String bfclose) {
		// Actual quantities are fetched first so that every loaded row can look up its own key.
		// Each key needs three comma-separated parts, with numeric second and third parts, or the
		// split indexing or parseLong throws.
		Map<String, List<Object>> unExistRes = getUnExistBFInfo(unExistEntryIds);
		Set<String> sourceBillEntrySet = new HashSet<>(16);
		Set<Long> sourceBillEntryidSet = new HashSet<>(16);
		Set<Long> stockEntryIdSet = new HashSet<>(16);
		for (int i = 0; i < unExistEntryIds.size(); i++) {
			String[] split = unExistEntryIds.get(i).split(",");
			// 外键 + 分录标识 + BOM分录标识
			sourceBillEntrySet.add(split[0]);
			sourceBillEntryidSet.add(Long.parseLong(split[1]));
			stockEntryIdSet.add(Long.parseLong(split[2]));
		}

		// The three in-filters are applied independently, so a row whose parts come from different
		// keys can also load. Such a row finds no list in unExistRes and gets no quantity, but its
		// bfclose is still set.
		QFilter filter = new QFilter("sourcebillentry", "in", sourceBillEntrySet);
		filter.and(new QFilter("sourcebillentryid", "in", sourceBillEntryidSet));
		filter.and(new QFilter("stockentryid", "in", stockEntryIdSet));

		DynamicObject[] bills = BusinessDataServiceHelper.load("im_mdc_backflushstock",
				"sourcebillentry,sourcebillentryid,stockentryid,actissuebfqty,bfclose", new QFilter[] {filter});
		for (DynamicObject bill : bills) {
			String sourcebillentry = bill.getString("sourcebillentry");
			String sourcebillentryid = bill.getString("sourcebillentryid");
			String stockentryid = bill.getString("stockentryid");
			String idStr = sourcebillentry + "," + sourcebillentryid + "," + stockentryid;

			// The actual quantity from unExistRes is written back; bfclose changes to true for
			// "A" and false for "B".
			List<Object> list = unExistRes.get(idStr);
			if (list != null) {
				bill.set("actissuebfqty", list.get(0));
			}
			// Any bfclose value other than "A" or "B" leaves the flag as loaded.
			if ("A".equals(bfclose)) {
				// 倒冲
				bill.set("bfclose", true);
			} else if ("B".equals(bfclose)) {
				// 取消倒冲
				bill.set("bfclose", false);
			}
		}
		// All loaded rows are saved in one update call. The returned map lets the caller reuse the
		// actual quantities.
		SaveServiceHelper.update(bills);
		return unExistRes;
	}

	/**
	 * 获取单据应倒冲信息
	 *
	 * @param unExistEntryIds 外键 + 分录标识 + BOM分录标识
	 */
	public static Map<String, List<Object>> getUnExistBFInfo(List<String> unExistEntryIds) {
		// Every requested key starts at zero quantity and false, so keys with no matching outbound
		// row still appear in the result. Duplicate keys collapse into one map entry. Only the
		// second and third key parts reach the query; the first part is not filtered on.
		Map<String, List<Object>> res = Maps.newHashMapWithExpectedSize(unExistEntryIds.size());
		Set<Long> sourceBillEntryidSet = new HashSet<>(16);
		Set<Long> stockEntryIdSet = new HashSet<>(16);
		for (int i = 0; i < unExistEntryIds.size(); i++) {
			String unExistEntryId = unExistEntryIds.get(i);
			String[] split = unExistEntryId.split(",");

			// 外键 + 分录标识 + BOM分录标识
			sourceBillEntryidSet.add(Long.parseLong(split[1]));
			stockEntryIdSet.add(Long.parseLong(split[2]));

			List<Object> info = new ArrayList<>(2);
			// 应倒冲数量
			info.add(BigDecimal.ZERO);
			// 应倒冲时标
			info.add(false);
			res.put(unExistEntryId, info);
		}
		// The entry-id and BOM-entry-id filters are applied separately, so a row can match a pair
		// of ids that was never requested; fillInfo skips such rows.
		QFilter filter = new QFilter("billentry.srcbillentryid", "in", sourceBillEntryidSet);
		filter.and(new QFilter("billentry.mainbillentryid", "in", stockEntryIdSet));
		// Only outbound rows with both ischargeoff and ischargeoffed false count toward the actual
		// quantity.
		filter.and(new QFilter("ischargeoff", "=", Boolean.FALSE));
		filter.and(new QFilter("ischargeoffed", "=", Boolean.FALSE));
		DynamicObjectCollection bills = QueryServiceHelper.query("im_mdc_omoutbill",
				"billentry.srcbillentity,billentry.srcbillentryid,billentry.mainbillentryid,billentry.remainreturnbaseqty",
				new QFilter[] {filter});
		fillInfo(bills, res);
		return res;
	}

	private static void fillInfo(DynamicObjectCollection bills, Map<String, List<Object>> res) {
		Map<String, List<BigDecimal>> qtyRes = new HashMap<>();
		for (DynamicObject bill : bills) {
			// The source part is fixed to "A", so only requested keys starting with "A" can
			// receive a quantity here; all other keys keep zero.
			String sourcebillentry = "A";
			String sourcebillentryid = bill.getString("billentry.srcbillentryid");
			String stockentryid = bill.getString("billentry.mainbillentryid");
			// Absolute values are summed, so rows of -3 and 5 for key "A,10,20" give 8.
			BigDecimal baseqty = bill.getBigDecimal("billentry.remainreturnbaseqty").abs();

			String idStr = sourcebillentry + "," + sourcebillentryid + "," + stockentryid;
			List<BigDecimal> info;
			if (qtyRes.get(idStr) == null) {
				info = new ArrayList<>();
			} else {
				info = qtyRes.get(idStr);
			}
			info.add(baseqty);
			qtyRes.put(idStr, info);
		}

		for (Map.Entry<String, List<BigDecimal>> result : qtyRes.entrySet()) {
			String key = result.getKey();
			if (!res.containsKey(key)) {
				continue;
			}
			List<BigDecimal> value = result.getValue();

			BigDecimal qty = BigDecimal.ZERO;
			for (int i = 0; i < value.size(); i++) {
				qty = qty.add(value.get(i));
			}
			// The initial list is replaced by a fresh one, with the close flag always false.
			List<Object> info = new ArrayList<>(2);
			Object bfclose = false;
			info.add(qty);
			info.add(bfclose);
			res.put(key, info);
		}
	}

	/**
	 * 根据单据的分录标识统计生成倒冲日志表所需的倒冲数量及时标
	 *
	 * @param entryIdList 生产入库单/工单汇报单分录标识
	 */
	public static void updateBFStatusByEntryId(List<Object> entryIdList, String entityName) {
		// Only the inbound bill entity is processed; any other entityName, including the empty one
		// from updateBFStatus, returns with nothing changed.
		if(!entityName.equals("im_mdc_omcmplinbill")){
			return;
		}
		// 生产订单信息
		String selectString = "id,billno";
		String sourcebill = "A";
		String baseqtyName = "billentry.baseqty";
		// 生产入库单分录标识
		String entryIdName = "billentry.id";
		// 根据不同的单据信息查询行标识字段
		if (entityName.equals("im_mdc_omcmplinbill")) {
			selectString = getMftInBillSelects();
		} else if (entityName.equals("pom_mftorderreport")) {
			selectString = getMftOrderReportSelects();
			entryIdName = "sumentry.id";
			sourcebill = "B";
			baseqtyName = "sumentry.completbsqty";
		}
		// Ids arrive as Objects and are parsed through their string form, so each must print as a
		// whole number.
		List<Long> entryIds = entryIdList.stream()
				.map(e -> Long.parseLong(e.toString()))
				.collect(Collectors.toList());
		QFilter q = new QFilter(entryIdName, "in", entryIds);
		// 完工入库单/工单汇报单信息
		DynamicObjectCollection bills = QueryServiceHelper.query(entityName, selectString, new QFilter[] {q});
		// 应倒冲信息
		Map<Object, Set<String>> billInfo = new HashMap<>(16);
		// 应倒冲数量
		Map<String, BigDecimal> bfQty = new HashMap<>(16);
		// 领料单BOM分录信息
		Map<String, DynamicObject> bfStockEntry = new HashMap<>(16);
		// BOM分录信息
		List<String> existEntryIds = new ArrayList<>(10);
		// getBFQty fills the three maps and the list in place. existEntryIds then drives the
		// actual-quantity lookup, so only entry and BOM pairs with a qualifying BOM row get a row
		// status.
		getBFQty(billInfo, bfQty, bfStockEntry, existEntryIds, bills, sourcebill, baseqtyName, entryIdName);
		// 根据单据汇总实际倒冲数量及是否已倒冲
		Map<String, List<Object>> unExistRes = getUnExistBFInfo(existEntryIds);
		// LOOP单据汇总实际倒冲数量并统计倒冲时标info
		Map<String, String> bfStatus = new HashMap<>(16);
		// The order matters: every BOM row needs its code before updateSourceBFStatus rolls the
		// codes up per entry, and only then is the result saved.
		updateStockBFStatus(unExistRes, bfQty, bfStockEntry, bfStatus);
		// LOOP单据统计info更新入库单状态
		Map<Object, String> sourceBFStatus = new HashMap<>(16);
		updateSourceBFStatus(sourceBFStatus, billInfo, bfStatus);
		updateSourceBFStatusById(entryIds, sourceBFStatus, entityName, entryIdName);
	}

	/**
	 * Takes each (entry, BOM row, issue order) triple from getBFBillInfo, called with no model so
	 * both filters pass everything, and computes the should-quantity, raising negatives to zero
	 * (-2 becomes 0). billInfo maps each entry id to the set of its keys; bfQty and bfStockEntry
	 * map each key to its quantity and BOM row; existEntryIds lists the keys in order.
	 */
	public static void getBFQty(Map<Object, Set<String>> billInfo, Map<String, BigDecimal> bfQty,
								Map<String, DynamicObject> bfStockEntry, List<String> existEntryIds,
								DynamicObjectCollection bills, String sourcebill,
								String baseqtyName, String entryIdName) {
		List<List<Object>> bfBillInfo = getBFBillInfo(bills, sourcebill, null);
		logger.info("------OMStockBackFlushUtils.getBFQty------bfBillInfo大小为：" + bfBillInfo.size());
		for (List<Object> grid : bfBillInfo) {
			DynamicObject bill = (DynamicObject) grid.get(0);
			DynamicObject stockEntry = (DynamicObject) grid.get(1);
			DynamicObject stockDym = (DynamicObject) grid.get(2);
			BigDecimal canbfqty = getCanBFQty(stockEntry, stockDym, bill, baseqtyName, sourcebill);
			if (canbfqty.compareTo(BigDecimal.ZERO) <= 0) {
				canbfqty = BigDecimal.ZERO;
			}

			Object entryId = bill.get(entryIdName);
			Set<String> set = billInfo.get(entryId);
			if (set == null) {
				set = new HashSet<>(10);
			}
			Object stockentryid = stockEntry.getPkValue();
			// 外键 + 分录标识 + BOM分录标识
			String idStr = sourcebill + "," + entryId.toString() + "," + stockentryid.toString();
			set.add(idStr);
			existEntryIds.add(idStr);
			bfQty.put(idStr, canbfqty);
			logger.info("------OMStockBackFlushUtils------应倒冲数量为：" + sourcebill + "+" + idStr + "+" + canbfqty);
			billInfo.put(entryId, set);
			bfStockEntry.put(idStr, stockEntry);
		}
	}
	/**
	 * Each key in unExistRes must also be in bfStockEntry and bfQty, which holds when all three
	 * come from the same getBFQty run. For fixed-quantity rows (qtytype "B"), the BOM row's
	 * actissueqty replaces the summed outbound quantity.
	 */
	public static void updateStockBFStatus(Map<String, List<Object>> unExistRes, Map<String, BigDecimal> bfQty,
										   Map<String, DynamicObject> bfStockEntry, Map<String, String> bfStatus) {
		// LOOP单据汇总实际倒冲数量并统计倒冲时标info
		for (Map.Entry<String, List<Object>> resInfo : unExistRes.entrySet()) {
			String key = resInfo.getKey();
			List<Object> list = resInfo.getValue();
			BigDecimal actissuebfqty = (BigDecimal) list.get(0);

			DynamicObject stockEntry = bfStockEntry.get(key);
			if ("B".equals(stockEntry.getString("qtytype"))) {
				// 指定量
				actissuebfqty = stockEntry.getBigDecimal("actissueqty");
			}
			BigDecimal canbfqty = bfQty.get(key);
			// Compares the actual quantity with the should-quantity. With a should-quantity of 10,
			// actual 0 gives A, 4 gives B, 10 gives C and 12 gives E. Both zero gives F, while
			// should 0 with actual 3 gives E.
			if (canbfqty.compareTo(BigDecimal.ZERO) == 0 && actissuebfqty.compareTo(BigDecimal.ZERO) == 0) {
				// 不倒冲
				bfStatus.put(key, "F");
			} else if (actissuebfqty.compareTo(BigDecimal.ZERO) == 0) {
				// 未倒冲
				bfStatus.put(key, "A");
			} else if (actissuebfqty.compareTo(canbfqty) < 0) {
				// 部分倒冲
				bfStatus.put(key, "B");
			} else if (actissuebfqty.compareTo(canbfqty) == 0) {
				// 全部倒冲
				bfStatus.put(key, "C");
			} else if (actissuebfqty.compareTo(canbfqty) > 0) {
				// 超额倒冲
				bfStatus.put(key, "E");
			}
		}
	}

	/**
	 * Reloads the bills that hold the given entries and writes the rolled-up code onto each entry.
	 * An entry in entryIds with no computed code, because none of its BOM rows qualified, is set
	 * to F. Entries outside entryIds keep their value.
	 */
	public static void updateSourceBFStatusById(List<Long> entryIds, Map<Object, String> sourceBFStatus,
										String entityName, String entryIdName) {
		// 更新生产入库单分录主档
		DynamicObject[] Loads = BusinessDataServiceHelper.load(
				entityName,
				"billno,billentry,billentry.backflushstatus",
				new QFilter[] {new QFilter(entryIdName, "in", entryIds)});
		for (DynamicObject Load : Loads) {
			DynamicObjectCollection billentrys = Load.getDynamicObjectCollection("billentry");
			for (DynamicObject billentry : billentrys) {
				String bfstatus = sourceBFStatus.get(billentry.getPkValue());
				if (bfstatus != null) {
					billentry.set("backflushstatus", bfstatus);
				} else if (entryIds.contains((Long) billentry.getPkValue())) {
					billentry.set("backflushstatus", "F");
				}
				logger.info("------OMStockBackFlushUtils------单据[" + Load.getString("billno") + "]最终设置倒冲标识为：" + billentry.getString("backflushstatus"));
			}
		}
		SaveServiceHelper.update(Loads);
	}


	/**
	 * Rolls the BOM-row codes up to one code per entry, leaving F rows out. All F gives F;
	 * otherwise all A gives A, all C gives C, and all C or E gives E. Any other mix, including a B
	 * row or a key with no code, keeps the default B. For example, {F, A, A} gives A, {C, E} gives
	 * E and {A, C} gives B.
	 */
	public static void updateSourceBFStatus(Map<Object, String> sourceBFStatus, Map<Object, Set<String>> billInfo, Map<String, String> bfStatus) {
		// LOOP单据统计info更新入库单状态
		for (Map.Entry<Object, Set<String>> bill : billInfo.entrySet()) {
			Object key = bill.getKey();
			Set<String> values = bill.getValue();
			String sourceStatus = "B";
			int aCount = 0;
			int cCount = 0;
			int fCount = 0;
			int eCount = 0;
			for (String value : values) {
				String bfstatus = bfStatus.get(value);
				if ("A".equals(bfstatus)) {
					aCount++;
				} else if ("C".equals(bfstatus)) {
					cCount++;
				} else if ("F".equals(bfstatus)) {
					fCount++;
				} else if ("E".equals(bfstatus)) {
					eCount++;
				}
			}

			if (values.size() - fCount == 0) {
				sourceStatus = "F";
			} else if (values.size() - fCount == aCount) {
				sourceStatus = "A";
			} else if (values.size() - fCount == cCount) {
				sourceStatus = "C";
			} else if (values.size() - fCount == cCount + eCount) {
				sourceStatus = "E";
			}
			sourceBFStatus.put(key, sourceStatus);
			logger.info("------OMStockBackFlushUtils------倒冲标识统计：未倒冲A." + aCount + " 全部倒冲C." + cCount + " 不倒冲F." + fCount + " 超额倒冲E." + eCount);
		}
	}

	/**
	 * Field list for the inbound bill path. The aliases also expose manuentryid as
	 * mainbillentryid. getBFBillInfo groups by billentry.manuentryid; getCanBFQty reads baseqty,
	 * remainreturnbaseqty and invscheme.bizdirection; updateBFStatusByEntryId filters on
	 * billentry.id.
	 */
	public static String getMftInBillSelects() {
		return "id,billno,invscheme.bizdirection," +
				"billentry.id," +
				"billentry.manubill billentry.mainbillnumber," +
				"billentry.manubillid billentry.mainbillid," +
				"billentry.manuentry billentry.mainbillentryseq," +
				"billentry.manuentryid billentry.mainbillentryid," +
				"billentry.baseqty,billentry.manuentryid,billentry.remainreturnbaseqty," +
				"billentry.materialmasterid," +
				"billentry.backflushstatus," +
				"billentry.seq," +
				"biztime,billentry.baseunit" ;
	}

	/**
	 * Field list for the order report path, where sumentry.mftentryid links to the issue order and
	 * sumentry.completbsqty is the quantity.
	 */
	public static String getMftOrderReportSelects() {
		return "id,billno," +
				"sumentry.id,sumentry.manufacturenun," +
				"sumentry.manufacturerow,sumentry.mftentryid," +
				"sumentry.completbsqty,sumentry.seq,reportdate,sumentry.baseunit";
	}

	/**
	 * 汇总单据分录与对应的生产领料单BOM分录：每项依次为单据分录、BOM分录、生产领料单
	 */
	public static List<List<Object>> getBFBillInfo(DynamicObjectCollection bills, String sourcebill, IDataModel model) {
		// Source "A" groups by billentry.manuentryid and needs BOM rows with backflushtime "A".
		// Source "B" uses sumentry.mftentryid and backflushtime "B". Any other value keeps
		// billentry.mainbillentryid and "A".
		List<List<Object>> gridList = new ArrayList<>(16);
		// 工单分录行标识属性
		String orderEntryIdName = "billentry.mainbillentryid";
		// 计算倒冲数量的时标
		String backFlushTimeName = "A";
		if ("A".equals(sourcebill)) {
			// 工单任务分录行标识属性
			orderEntryIdName = "billentry.manuentryid";
			backFlushTimeName = "A";
		} else if ("B".equals(sourcebill)) {
			orderEntryIdName = "sumentry.mftentryid";
			backFlushTimeName = "B";
		}

		// 生产订单分录
		Set<Object> orderEntryId = new HashSet<>(bills.size());
		for (int i = 0; i < bills.size(); i++) {
			orderEntryId.add(bills.get(i).getLong(orderEntryIdName));
		}
		// 生产领料单数据
		Map<Object, DynamicObject> stocks = getStockDym(orderEntryId);
		for (int i = 0; i < bills.size(); i++) {
			DynamicObject stockDym = stocks.get(bills.get(i).getLong(orderEntryIdName));
			// 不存在领料单时跳过
			if (stockDym == null) {
				continue;
			}
			// 不满足领料单过滤条件时跳过
			if (!getStockDymFilterRes(stockDym, model)) {
				continue;
			}

			DynamicObjectCollection stockEntry = stockDym.getDynamicObjectCollection("stockentry");
			boolean transactiontype = stockDym.getBoolean("transactiontypeid.returnbackflush");
			for (int j = 0; j < stockEntry.size(); j++) {
				String backflushtime = stockEntry.get(j).getString("backflushtime");
				String isbackflush = stockEntry.get(j).getString("isbackflush");
				String issuemode = stockEntry.get(j).getString("issuemode");
				String qtytype = stockEntry.get(j).getString("qtytype");

				// A BOM row qualifies when all of these hold: its backflush time matches,
				// isbackflush is "B", issuemode is not "C" and any material filter passes. In
				// addition, either the source is "A" with bizdirection "0", or the row has qtytype
				// "A" and the transaction type has returnbackflush set.
				if (backFlushTimeName.equals(backflushtime)
						&& "B".equals(isbackflush)
						&& !"C".equals(issuemode)
						&& getFilterRes(stockEntry.get(j), model)
						&& (("A".equals(sourcebill) && "0".equals(bills.get(i).getString("invscheme.bizdirection")))
						|| ("A".equals(qtytype) && transactiontype))) {
					List<Object> obj = new ArrayList<>(3);
					obj.add(bills.get(i));
					obj.add(stockEntry.get(j));
					obj.add(stockDym);

					gridList.add(obj);
					// Once the list passes 200000 triples it is cleared and a business exception
					// aborts the whole call, so callers never get a partial result.
					if (gridList.size() > 200000) {
						gridList.clear();
						throw new KDBizException(ResManager.loadKDString("查询数据过多，请缩小查询范围。",
								"OMStockBackFlushUtils_3", "scmc-mm-mdc", new Object[0]));
					}
				}
			}
		}
		return gridList;
	}

	/**
	 * 生产领料单过滤条件
	 */
	private static boolean getStockDymFilterRes(DynamicObject stockDym, IDataModel model) {
		// With no model, every issue order passes. With a model, the department, track number and
		// project filters apply only when set, and closed orders (bizstatus "C") are dropped
		// unless closeorder is true. The closeorder value must be non-null, because it is unboxed.
		if (model != null) {
			DynamicObject producedept = (DynamicObject) model.getValue("producedept");
			boolean closeorder = (Boolean) model.getValue("closeorder");
			if (producedept != null) {
				DynamicObject mftdeptorgid = stockDym.getDynamicObject("mftdeptorgid");
				if (mftdeptorgid == null
						|| !mftdeptorgid.getPkValue().equals(producedept.getPkValue())) {
					return false;
				}
			}
			// 是否包括关闭的工单
			if (!closeorder && "C".equals(stockDym.getString("orderentryid.bizstatus"))) {
				return false;
			}

			DynamicObject tracknumber = (DynamicObject) model.getValue("tracknumber");
			if (tracknumber != null) {
				DynamicObject orderEntryDym = stockDym.getDynamicObject("orderentryid");
				// An issue order with no order entry passes the track number filter.
				if (orderEntryDym != null) {
					DynamicObject object = orderEntryDym.getDynamicObject("tracknumber");
					if (object == null
							|| !object.getPkValue().equals(tracknumber.getPkValue())) {
						return false;
					}
				}
			}
			DynamicObject projectmain = (DynamicObject) model.getValue("projectmain");
			if (projectmain != null) {
				DynamicObject bdproject = stockDym.getDynamicObject("bdproject");
				if (bdproject == null
						|| !bdproject.getPkValue().equals(projectmain.getPkValue())) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 生产领料单BOM分录根据条件进行过滤
	 */
	private static boolean getFilterRes(DynamicObject stockEntryDym, IDataModel model) {
		if (model != null) {
			// A missing or empty material selection lets every row pass. Otherwise the row's
			// material must equal one of the selected fbasedataid values, and a row with no
			// material fails.
			DynamicObjectCollection materials = (DynamicObjectCollection) model.getValue("materialidmain");
			if (materials != null && materials.size() > 0) {
				DynamicObject materialId = stockEntryDym.getDynamicObject("materialid");
				for (DynamicObject material : materials) {
					if (materialId != null
							&& (materialId.getPkValue().equals(material.getDynamicObject("fbasedataid").getPkValue()))) {
						return true;
					}
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * 计算应倒冲数量
	 *
	 * @param bill       入库单分录信息
	 */
	public static BigDecimal getCanBFQty(DynamicObject stockEntry, DynamicObject stockDym, DynamicObject bill, String baseqtyName, String sourcebill) {
		// 入库数量
		BigDecimal qualityA = new BigDecimal(bill.getString(baseqtyName)).abs();
		DynamicObject mftstockEntryObj = stockEntry;
		// 出入库类型是否勾选了退料倒冲
		boolean isReturnBackFlush = stockDym.getBoolean("transactiontypeid.returnbackflush");
		// 生产入库单计算应倒冲数量
		if (!isReturnBackFlush) {
			// For source "A" with bizdirection "0", and only when the transaction type lacks
			// return backflush, the absolute entry quantity is replaced by the absolute remaining
			// returnable quantity.
			if (StringUtils.equals("A", sourcebill) && "0".equals(bill.getString("invscheme.bizdirection"))) {
				qualityA = new BigDecimal(bill.getString("billentry.remainreturnbaseqty")).abs();// 入库剩余可退件数
			}
		}
		// 计划量
		BigDecimal baseQty = (BigDecimal) stockDym.get("baseqty");
		// A zero planned quantity returns zero before the fixed-quantity check, so a
		// fixed-quantity row also yields zero in that case, and the division below never divides
		// by zero.
		if (baseQty.compareTo(BigDecimal.ZERO) == 0) {
			return BigDecimal.ZERO;
		}

		DynamicObject materialunitid = mftstockEntryObj.getDynamicObject("materialunitid");
		// 计算后保留精度
		int precision = materialunitid.getInt("precision");
		// Fixed-quantity rows (qtytype "B") take demandqty as it is. Other rows are prorated: an
		// entry quantity of 30, demandqty of 50 and planned quantity of 100 at precision 2 give 30
		// × 50 / 100 = 15.00.
		String qtyType = mftstockEntryObj.getString("qtytype");
		// 指定量
		if ("B".equals(qtyType)) {
			return mftstockEntryObj.getBigDecimal("demandqty");
		}
		// 应倒冲数量
		return qualityA.multiply(mftstockEntryObj.getBigDecimal("demandqty"))
				.divide(baseQty, precision, getRoundType(materialunitid));
	}

	/**
	 * Maps precisionaccount to BigDecimal's legacy rounding-mode numbers: "1" gives 4 (HALF_UP),
	 * "2" gives 1 (DOWN), and "3" or any other value gives 0 (UP). At precision 2, the value 2.345
	 * therefore becomes 2.35, 2.34 and 2.35 respectively. precisionaccount must be non-null,
	 * because switching on a null string throws.
	 */
	private static int getRoundType(DynamicObject unit) {
		// 使用单位管理的计算精度进行计算
		String precisionAccount = unit.getString("precisionaccount");
		// 计算类型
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
	 * 根据分录获取生产领料单数据
	 */
	public static Map<Object, DynamicObject> getStockDym(Set<Object> orderEntryId) {
		// Loads issue orders for the given order entries, filtered on stockentry.isbackflush being
		// "B" or "C", and keys them by order entry key. If two orders share an order entry, the
		// later one in the array replaces the earlier. getBFBillInfo still checks isbackflush "B"
		// row by row.
		DynamicObject[] stockArray = BusinessDataServiceHelper
				.load("om_mftstock", getStockSelects(), new QFilter[] {new QFilter("orderentryid", "in", orderEntryId),
						new QFilter("stockentry.isbackflush", "in", new String[] {"B", "C"})});
		Map<Object, DynamicObject> stockMap = new HashMap<>(stockArray.length);
		for (int i = 0; i < stockArray.length; i++) {
			stockMap.put(stockArray[i].getDynamicObject("orderentryid").getPkValue(), stockArray[i]);
		}
		return stockMap;
	}

	/**
	 * 获取生产领料单主、子表字段
	 */
	private static String getStockSelects() {
		// Lists the issue order and BOM row fields that getBFBillInfo, both filters, getCanBFQty
		// and updateStockBFStatus read, such as backflushtime, qtytype, demandqty, materialunitid,
		// actissueqty and transactiontypeid.returnbackflush.
		return "orderno,baseunitid,mftdeptorgid,orderentryid,orderentryid.bizstatus,baseqty"
				+ ",transactiontypeid,productid,productmasterid,stockentry,stockentry.backflushtime"
				+ ",stockentry.isbackflush,stockentry.issuemode,stockentry.materialid"
				+ ",stockentry.materialunitid,stockentry.supplyorgid,stockentry.warehouseid"
				+ ",stockentry.demandqty,stockentry.qtytype,stockentry.supplymode,stockentry.supplierid"
				+ ",stockentry.location,stockentry.childauxpropertyid,stockentry.unissueqty,stockentry.cansendqty"
				+ ",stockentry.materielmasterid,stockentry.actissueqty,stockentry.entryconfiguredcode,transactiontypeid.returnbackflush,bdproject,stockentry.batchno";
	}

}
