/*
 * Supports production backflush. It finds, for each source-bill row, the component entries of the
 * production stock list that are due for backflush, and computes the due and already-backflushed
 * quantities. It then processes the issue and return bills generated from them: matching lots
 * against real-time inventory, trimming to available stock, recording failures, rolling back
 * partly processed bills and writing the backflush log. Results are kept in a map from each
 * backflush row object to a status string, where "success" and "E" are special values and any
 * other text is a failure; setErr, setErrlog, handleMatchingRule, handleInvQty and delResLog all
 * write or read this map.
 */
package kd.scmc.im.common.mdc.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.common.mdc.enums.OperateEnum;
import kd.scmc.im.utils.DateUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 生产倒冲：来源单据（生产入库、生产汇报、工序汇报、工序转移、上机、生产退料）与生产组件清单的应倒冲信息，
 * 倒冲生成的领退料单的处理，倒冲日志与倒冲关闭记录。
 * <p>
 * 来源单据类型：A 生产入库单，B 生产汇报单，C 工序汇报单，D 工序转移单，F 上机单，G 生产退料单。一行倒冲
 * 信息以“来源类型,来源分录ID,组件分录ID”为键。
 */
public class StockBackFlushUtils {

	private static final Log logger = LogFactory.getLog(StockBackFlushUtils.class);

	/** 生产组件清单 */
	private static final String STOCK_ENTITY = "pom_mftstock";

	/** 倒冲关闭记录 */
	private static final String BF_STOCK_ENTITY = "im_mdc_backflushstock";

	/** 倒冲生成的单据：生产领料单、生产退料单、委外领料单 */
	private static final String[] TARGETS = {"im_mdc_mftproorder", "im_mdc_mftreturnorder", "im_mdc_omoutbill"};

	/**
	 * The result value that delResLog turns into a success status and that setErr refuses to write
	 * over a partial "E".
	 */
	private static final String SUCCESS = "success";

	/** 库存不足，部分倒冲 */
	private static final String PART = "E";

	private StockBackFlushUtils() {
	}

	// ---------------------------------------------------------------- 来源单据

	/** 来源类型对应的单据。 */
	public static String getEntity(String sourcebill) {
		// Any code other than B, C, D, F or G, including A, null or an unknown code, maps to the
		// production inbound bill.
		if ("B".equals(sourcebill)) {
			return "pom_mftorderreport";
		} else if ("C".equals(sourcebill)) {
			return "sfc_processreportbill";
		} else if ("D".equals(sourcebill)) {
			return "sfc_protransferbill";
		} else if ("F".equals(sourcebill)) {
			return "sfc_manftech";
		} else if ("G".equals(sourcebill)) {
			return "im_mdc_mftreturnbill";
		}
		return "im_mdc_mftmanuinbill";
	}

	/** 单据对应的来源类型（其它单据按入库单 A）。 */
	private static String getSourceBill(String entity) {
		// Built on getEntity so the two mappings stay in step. Any entity not found, including the
		// inbound bill, maps to A; for example, "sfc_manftech" gives F.
		for (String type : new String[] {"B", "C", "D", "F", "G"}) {
			if (getEntity(type).equals(entity)) {
				return type;
			}
		}
		return "A";
	}

	/** 生产入库单、生产退料单：分录、工单分录（mainbillentryid）、数量与倒冲状态。 */
	public static String getMftInBillSelects() {
		// Production inbound and return bills both read their order entry from
		// billentry.mainbillentryid, which getOrderEntryIdName returns for A and G.
		return "id,billno,biztime,invscheme.bizdirection,billentry.id,billentry.seq,billentry.mainbillnumber,"
				+ "billentry.mainbillid,billentry.mainbillentryseq,billentry.mainbillentryid,billentry.baseqty,"
				+ "billentry.returnbaseqty,billentry.remainreturnbaseqty,billentry.materialmasterid,"
				+ "billentry.backflushstatus,billentry.baseunit";
	}

	/** 生产汇报单：汇总分录与工单分录（sumentry.mftentryid）。 */
	public static String getMftOrderReportSelects() {
		return "id,billno,reportdate,sumentry.id,sumentry.seq,sumentry.manufacturenun,sumentry.manufacturerow,"
				+ "sumentry.mftentryid,sumentry.completbsqty,sumentry.baseunit";
	}

	/** 工序汇报单：汇总分录与工单分录。 */
	public static String getSfcReportSelects() {
		// The alias gives process report rows the same order entry field name as production report
		// rows, so getOrderEntryIdName returns one name for both B and C.
		return "id,billno,reportdate,sumentry.id,sumentry.seq,sumentry.manufacturenun,"
				+ "sumentry.manufactureentryid as sumentry.mftentryid,sumentry.completbaseqty,sumentry.processseq,"
				+ "sumentry.oprno";
	}

	/** 工序转移单：转出分录与工单分录。 */
	public static String getSfcProtransSelects() {
		// The alias lets transfer rows be read through outentryentity.mftentryid, the name that
		// getOrderEntryIdName returns for D.
		return "id,billno,bizdate,outentryentity.id,outentryentity.seq,outentryentity.manufacturenun,"
				+ "outentryentity.manufactureentryid as outentryentity.mftentryid,outentryentity.transferbaseqty,"
				+ "outentryentity.processseq,outentryentity.oprno";
	}

	/** 上机单：工序分录与工单分录。 */
	public static String getSfcManftechSelects() {
		// mftentryseq.headentryid is aliased to mftentryseq.mftentryid, the name that F maps to.
		return "id,billno,createtime,baseqty,oprentryentity.id,oprentryentity.oprparent,oprentryentity.oprno,"
				+ "mftentryseq.headbillno,mftentryseq.headentryid as mftentryseq.mftentryid";
	}

	/** 来源单据分录对应的工单分录字段。 */
	private static String getOrderEntryIdName(String sourcebill) {
		// These names must match the aliases in the select strings above; any other code reads
		// billentry.mainbillentryid.
		if ("B".equals(sourcebill) || "C".equals(sourcebill)) {
			return "sumentry.mftentryid";
		} else if ("D".equals(sourcebill)) {
			return "outentryentity.mftentryid";
		} else if ("F".equals(sourcebill)) {
			return "mftentryseq.mftentryid";
		}
		return "billentry.mainbillentryid";
	}

	/** 来源类型对应的组件倒冲时点：入库 A，汇报/转移 B，上机 C。 */
	private static String getBackFlushTime(String sourcebill) {
		// Example: a transfer bill D gives B, so only components whose backflushtime is B qualify.
		// G and A both give A.
		if ("B".equals(sourcebill) || "C".equals(sourcebill) || "D".equals(sourcebill)) {
			return "B";
		} else if ("F".equals(sourcebill)) {
			return "C";
		}
		return "A";
	}

	/**
	 * 来源单据分录与其工单的生产组件清单中应倒冲的组件：每项依次为来源单据行、组件分录、组件清单。
	 * model 为生产倒冲平台时按其车间、跟踪号、项目、物料及是否含关闭工单过滤。
	 */
	public static List<List<Object>> getBFBillInfo(DynamicObjectCollection bills, String sourcebill, IDataModel model) {
		// Works in two passes: the first collects every order entry id so all stock lists load in
		// one query, and the second matches each source row against its stock list.
		List<List<Object>> gridList = new ArrayList<>(16);
		String orderEntryIdName = getOrderEntryIdName(sourcebill);
		String backFlushTime = getBackFlushTime(sourcebill);
		Set<Object> orderEntryIds = new HashSet<>(bills.size());
		for (DynamicObject bill : bills) {
			// The set holds Long values and getStockDym keys its map by Long, so the lookup below
			// matches by value.
			orderEntryIds.add(bill.getLong(orderEntryIdName));
		}
		Map<Object, DynamicObject> stocks = getStockDym(orderEntryIds);
		for (DynamicObject bill : bills) {
			DynamicObject stockDym = stocks.get(bill.getLong(orderEntryIdName));
			// Rows with no stock list, or whose list fails the platform filters, add nothing.
			if (stockDym == null || !getStockDymFilterRes(stockDym, model)) {
				continue;
			}
			// Read once per stock list, because it depends only on the transaction type.
			boolean returnBackFlush = stockDym.getBoolean("transactiontypeid.returnbackflush");
			for (DynamicObject stockEntry : stockDym.getDynamicObjectCollection("stockentry")) {
				String issuemode = stockEntry.getString("issuemode");
				boolean timeMatch;
				if ("C".equals(backFlushTime)) {
					// 上机倒冲：直接发料且开工倒冲的组件
					timeMatch = "A".equals(issuemode) && stockEntry.getBoolean("beginworkbf");
				} else {
					// For time codes A and B, the entry's backflushtime must equal the derived
					// time, its issuemode must not be C, and entries flagged beginworkbf are
					// excluded because those are handled only on the F path.
					timeMatch = backFlushTime.equals(stockEntry.getString("backflushtime")) && !"C".equals(issuemode)
							&& !stockEntry.getBoolean("beginworkbf");
				}
				// 生产退料单只倒冲比例用量且事务类型允许退料倒冲的组件
				boolean returnMatch = !"G".equals(sourcebill) || ("A".equals(stockEntry.getString("qtytype")) && returnBackFlush);
				// Only entries whose isbackflush is B are added, even though the load accepts
				// stock lists with B or C.
				if (timeMatch && returnMatch && "B".equals(stockEntry.getString("isbackflush")) && getFilterRes(stockEntry, model)) {
					List<Object> obj = new ArrayList<>(3);
					obj.add(bill);
					obj.add(stockEntry);
					obj.add(stockDym);
					gridList.add(obj);
					// More than 200,000 matched rows aborts with a business exception asking the
					// user to narrow the range.
					if (gridList.size() > 200000) {
						gridList.clear();
						throw new KDBizException(ResManager.loadKDString("查询数据过多，请缩小查询范围。", "StockBackFlushUtils_0",
								"scmc-mm-mdc"));
					}
				}
			}
		}
		return gridList;
	}

	/** 工单分录的生产组件清单（含倒冲组件的），按工单分录主键。 */
	private static Map<Object, DynamicObject> getStockDym(Set<Object> orderEntryIds) {
		// Restricts the load to stock lists of the given order entries that have isbackflush B or
		// C on a component entry.
		DynamicObject[] stockArray = BusinessDataServiceHelper.load(STOCK_ENTITY,
				"orderno,baseunitid,mftdeptorgid,orderentryid,baseqty,transactiontypeid,productid,bdproject,stockentry",
				new QFilter[] {new QFilter("orderentryid", "in", orderEntryIds),
						new QFilter("stockentry.isbackflush", "in", new String[] {"B", "C"})});
		Map<Object, DynamicObject> stockMap = new HashMap<>(stockArray.length);
		for (DynamicObject stock : stockArray) {
			// orderentryid may be a reference object or a raw id, and getDyObjId handles both.
			// Lists with no order entry are dropped, and when two lists share an order entry the
			// later one wins.
			Long orderEntryId = MDCDyObjUtil.getDyObjId(stock.get("orderentryid"));
			if (orderEntryId != 0L) {
				stockMap.put(orderEntryId, stock);
			}
		}
		return stockMap;
	}

	/** 组件清单是否满足倒冲平台的车间、工单状态、跟踪号与项目条件。 */
	private static boolean getStockDymFilterRes(DynamicObject stockDym, IDataModel model) {
		// With no model, no platform filter applies and every stock list passes.
		if (model == null) {
			return true;
		}
		DynamicObject producedept = (DynamicObject) model.getValue("producedept");
		if (producedept != null) {
			DynamicObject dept = stockDym.getDynamicObject("mftdeptorgid");
			if (dept == null || !dept.getPkValue().equals(producedept.getPkValue())) {
				return false;
			}
		}
		Object closeorder = model.getValue("closeorder");
		DynamicObject orderEntry = stockDym.getDynamicObject("orderentryid");
		// Order entries whose bizstatus is C are skipped unless the closeorder option is set.
		if (!Boolean.TRUE.equals(closeorder) && orderEntry != null && "C".equals(orderEntry.getString("bizstatus"))) {
			return false;
		}
		DynamicObject tracknumber = (DynamicObject) model.getValue("tracknumber");
		// The tracking number is compared only when the list has an order entry, so a list without
		// one passes this check.
		if (tracknumber != null && orderEntry != null) {
			DynamicObject track = orderEntry.getDynamicObject("tracknumber");
			if (track == null || !track.getPkValue().equals(tracknumber.getPkValue())) {
				return false;
			}
		}
		DynamicObject projectmain = (DynamicObject) model.getValue("projectmain");
		if (projectmain != null) {
			DynamicObject project = stockDym.getDynamicObject("bdproject");
			if (project == null || !project.getPkValue().equals(projectmain.getPkValue())) {
				return false;
			}
		}
		return true;
	}

	/** 组件是否在倒冲平台所选的物料中（未选物料时都在）。 */
	private static boolean getFilterRes(DynamicObject stockEntry, IDataModel model) {
		if (model == null) {
			return true;
		}
		Object value = model.getValue("materialidmain");
		// An absent or empty material selection lets every component through.
		if (!(value instanceof DynamicObjectCollection) || ((DynamicObjectCollection) value).isEmpty()) {
			return true;
		}
		DynamicObject materialId = stockEntry.getDynamicObject("materialid");
		for (DynamicObject material : (DynamicObjectCollection) value) {
			DynamicObject selected = material.getDynamicObject("fbasedataid");
			// Matches by primary key; a component with no material never matches a non-empty
			// selection.
			if (materialId != null && selected != null && materialId.getPkValue().equals(selected.getPkValue())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 应倒冲数量：指定用量（qtytype B）为需求数量；比例用量为 来源数量 × 需求数量 / 工单数量，按组件单位精度。
	 */
	public static BigDecimal getCanBFQty(DynamicObject stockEntry, DynamicObject stockDym, DynamicObject bill,
			String baseqtyName, String sourcebill) {
		// The source quantity is taken as an absolute value, so source rows with negative
		// quantities still give a positive due quantity.
		BigDecimal qty = bill.getBigDecimal(baseqtyName).abs();
		BigDecimal baseQty = stockDym.getBigDecimal("baseqty");
		// Fixed-quantity components (qtytype B) return demandqty unchanged, whatever the source
		// quantity.
		if ("B".equals(stockEntry.getString("qtytype"))) {
			return stockEntry.getBigDecimal("demandqty");
		}
		// A zero order quantity returns zero instead of dividing by zero.
		if (baseQty.compareTo(BigDecimal.ZERO) == 0) {
			return BigDecimal.ZERO;
		}
		BigDecimal need = qty.multiply(stockEntry.getBigDecimal("demandqty"));
		DynamicObject unit = stockEntry.getDynamicObject("materialunitid");
		// Example: source 30, demand 12, order 100 and unit precision 2 give 30 × 12 / 100 = 3.60.
		// Without a unit the result has scale 10, rounded half-up.
		return unit == null ? need.divide(baseQty, 10, BigDecimal.ROUND_HALF_UP)
				: need.divide(baseQty, unit.getInt("precision"), AutoBackFlushUtils.getRoundType(unit));
	}

	/**
	 * 已倒冲数量：每个键（来源类型,来源分录ID,组件分录ID）对应 [倒冲生成的未冲销单据的基本数量合计, false]，
	 * 没有倒冲单据的为 [0, false]。
	 */
	public static Map<String, List<Object>> getUnExistBFInfo(List<String> unExistEntryIds) {
		Map<String, List<Object>> res = new HashMap<>(unExistEntryIds.size());
		Set<Long> sourceBillEntryIds = new HashSet<>(16);
		Set<Long> stockEntryIds = new HashSet<>(16);
		// Each key has the form "type,sourceEntryId,stockEntryId", and parts 1 and 2 must parse as
		// long or NumberFormatException is thrown. Every key starts at [0, false].
		for (String key : unExistEntryIds) {
			String[] split = key.split(",");
			sourceBillEntryIds.add(Long.parseLong(split[1]));
			stockEntryIds.add(Long.parseLong(split[2]));
			List<Object> info = new ArrayList<>(2);
			info.add(BigDecimal.ZERO);
			info.add(Boolean.FALSE);
			res.put(key, info);
		}
		// The check comes after the loop, so empty input returns an empty map without querying.
		if (unExistEntryIds.isEmpty()) {
			return res;
		}
		QFilter filter = new QFilter("billentry.srcbillentryid", "in", sourceBillEntryIds);
		filter.and(new QFilter("billentry.mainbillentryid", "in", stockEntryIds));
		// Bills that are charge-offs, or that have been charged off, are excluded, so reversed
		// issues do not count toward the total.
		filter.and(new QFilter("ischargeoff", "=", Boolean.FALSE));
		filter.and(new QFilter("ischargeoffed", "=", Boolean.FALSE));
		for (String target : TARGETS) {
			DynamicObjectCollection rows = QueryServiceHelper.query(target,
					"billentry.srcbillentity,billentry.srcbillentryid,billentry.mainbillentryid,billentry.baseqty",
					new QFilter[] {filter});
			for (DynamicObject row : rows) {
				// The key is rebuilt from the target row's source entity through getSourceBill,
				// and rows whose key is not among the inputs are ignored. Example: a row from
				// sfc_protransferbill with source entry 5 and component entry 9 adds to "D,5,9".
				String key = getSourceBill(row.getString("billentry.srcbillentity")) + ","
						+ row.getString("billentry.srcbillentryid") + "," + row.getString("billentry.mainbillentryid");
				List<Object> info = res.get(key);
				if (info != null) {
					// Absolute values are added, so return bills count positively as well.
					info.set(0, ((BigDecimal) info.get(0)).add(row.getBigDecimal("billentry.baseqty").abs()));
				}
			}
		}
		return res;
	}

	// ---------------------------------------------------------------- 倒冲关闭

	/**
	 * 倒冲关闭（bfclose A）或取消关闭（B）：按键更新倒冲关闭记录，没有记录的新建。返回的已倒冲数量不在此更新，
	 * 为空表。
	 */
	public static Map<String, List<Object>> updateStockBFInfo(List<String> unExistEntryIds, String bfclose) {
		Map<String, List<Object>> unExistRes = new HashMap<>(16);
		// Only A (close) and B (reopen) do anything; any other value returns the empty map without
		// saving.
		boolean close = "A".equals(bfclose);
		if (!close && !"B".equals(bfclose)) {
			return unExistRes;
		}
		Map<String, DynamicObject> records = new LinkedHashMap<>(unExistEntryIds.size());
		Set<String> types = new HashSet<>(4);
		Set<Long> sourceBillEntryIds = new HashSet<>(16);
		Set<Long> stockEntryIds = new HashSet<>(16);
		// Each key is first mapped to null, so after the load a null value marks a key that has no
		// existing record. Duplicate keys collapse into one.
		for (String key : unExistEntryIds) {
			String[] split = key.split(",");
			types.add(split[0]);
			sourceBillEntryIds.add(Long.parseLong(split[1]));
			stockEntryIds.add(Long.parseLong(split[2]));
			records.put(key, null);
		}
		// The three separate IN filters can match mixed combinations of type and ids across keys;
		// the containsKey check below discards those.
		QFilter filter = new QFilter("sourcebillentry", "in", types);
		filter.and(new QFilter("sourcebillentryid", "in", sourceBillEntryIds));
		filter.and(new QFilter("stockentryid", "in", stockEntryIds));
		for (DynamicObject record : BusinessDataServiceHelper.load(BF_STOCK_ENTITY,
				"sourcebillentry,sourcebillentryid,stockentryid,actissuebfqty,bfclose", new QFilter[] {filter})) {
			String key = record.getString("sourcebillentry") + "," + record.getString("sourcebillentryid") + ","
					+ record.getString("stockentryid");
			if (records.containsKey(key)) {
				records.put(key, record);
			}
		}
		List<DynamicObject> toSave = new ArrayList<>(records.size());
		for (Map.Entry<String, DynamicObject> entry : records.entrySet()) {
			DynamicObject record = entry.getValue();
			// Keys without a record get a new one with a zero issued backflush quantity.
			if (record == null) {
				String[] split = entry.getKey().split(",");
				record = BusinessDataServiceHelper.newDynamicObject(BF_STOCK_ENTITY);
				record.set("sourcebillentry", split[0]);
				record.set("sourcebillentryid", Long.parseLong(split[1]));
				record.set("stockentryid", Long.parseLong(split[2]));
				record.set("actissuebfqty", BigDecimal.ZERO);
			}
			record.set("bfclose", close);
			toSave.add(record);
		}
		// Updated and new records are saved together in one call.
		SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
		return unExistRes;
	}

	// ---------------------------------------------------------------- 倒冲生成的单据

	/** 按批量大小分批。 */
	public static <T> List<List<T>> subList(List<T> list, int size) {
		// A size of zero or less is treated as 1, and each batch is a copy independent of the
		// input. Example: 5 items with size 2 give batches of 2, 2 and 1.
		int batch = size <= 0 ? 1 : size;
		List<List<T>> batches = new ArrayList<>((list.size() + batch - 1) / batch);
		for (int i = 0; i < list.size(); i += batch) {
			batches.add(new ArrayList<>(list.subList(i, Math.min(i + batch, list.size()))));
		}
		return batches;
	}

	/** 倒冲中执行目标单据操作的选项：忽略警告与交互，不走工作流。 */
	public static OperateOption getOperateOption() {
		// deleteRes uses these same options for its unsubmit and delete calls.
		OperateOption option = OperateOption.create();
		option.setVariableValue("ignorewarn", String.valueOf(true));
		option.setVariableValue("ignoreinteraction", String.valueOf(true));
		option.setVariableValue("strictvalidation", String.valueOf(true));
		option.setVariableValue("ignoreValidation", String.valueOf(true));
		option.setVariableValue("WF", "false");
		return option;
	}

	/** 操作结果的全部错误信息。 */
	public static String getErrDetail(OperationResult result) {
		StringBuilder errDetail = new StringBuilder();
		// "</br>" is removed from each message, and the messages are joined without separators.
		for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
			if (info.getMessage() != null) {
				errDetail.append(info.getMessage().replaceAll("</br>", ""));
			}
		}
		// The overall result message is used only when no item carries a message.
		if (errDetail.length() == 0 && result.getMessage() != null) {
			errDetail.append(result.getMessage().replaceAll("</br>", ""));
		}
		return errDetail.toString();
	}

	/** 倒冲单据的业务日期对应的会计日期（按天）。 */
	public static void initBookDate(List<DynamicObject> targetBillObjs) {
		for (DynamicObject bill : targetBillObjs) {
			Date biztime = bill.getDate("biztime");
			// A missing business time is set to now first, so bookdate is never null afterwards.
			if (biztime == null) {
				biztime = TimeServiceHelper.now();
				bill.set("biztime", biztime);
			}
			// bookdate is the start of the day of biztime.
			bill.set("bookdate", DateUtils.getDayStartTime(biztime));
		}
	}

	/**
	 * 目标单据分录对应的倒冲行（按组件分录 mainbillentryid）都记为 message；"success" 不覆盖库存不足的部分倒冲“E”。
	 */
	public static void setErr(DynamicObject targetEntry, Map<DynamicObject, String> res,
			Map<Object, List<DynamicObject>> stockBFMap, String message) {
		// A null map makes this a no-op, which lets callers that have no result map pass null.
		if (res == null || stockBFMap == null) {
			return;
		}
		// The lookup uses the target entry's raw mainbillentryid value, so stockBFMap must be
		// keyed by the same value type.
		List<DynamicObject> rows = stockBFMap.get(targetEntry.get("mainbillentryid"));
		if (rows == null) {
			return;
		}
		for (DynamicObject row : rows) {
			// Example: a row already marked E stays E when "success" arrives, but any failure text
			// still overwrites E.
			if (SUCCESS.equals(message) && PART.equals(res.get(row))) {
				continue;
			}
			res.put(row, message);
		}
	}

	/**
	 * 操作失败的目标单据：其倒冲行记为失败原因，并从目标单据中移出（后续操作不再处理）。
	 */
	public static void setErrlog(OperationResult result, List<DynamicObject> targetBillObjs,
			Map<Object, List<DynamicObject>> stockBFMap, Map<DynamicObject, String> res, String opKey) {
		// Primary keys are compared as strings, so Long and String forms of the same key match.
		Set<String> successIds = new HashSet<>(16);
		for (Object pk : result.getSuccessPkIds()) {
			successIds.add(String.valueOf(pk));
		}
		List<DynamicObject> failed = new ArrayList<>(4);
		for (DynamicObject bill : targetBillObjs) {
			if (!successIds.contains(String.valueOf(bill.getPkValue()))) {
				failed.add(bill);
			}
		}
		String title = OperateEnum.getValue(opKey);
		for (DynamicObject bill : failed) {
			StringBuilder message = new StringBuilder();
			for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
				// A message with no pk is applied to every failed bill; a message carrying another
				// bill's pk is skipped.
				if (info.getPkValue() == null || String.valueOf(info.getPkValue()).equals(String.valueOf(bill.getPkValue()))) {
					message.append(info.getMessage());
				}
			}
			if (message.length() == 0) {
				message.append(result.getMessage() == null ? "" : result.getMessage());
			}
			// The operation title comes from OperateEnum, so an unknown key appears as the raw
			// key.
			String text = String.format(ResManager.loadKDString("%1$s倒冲单据失败：%2$s", "StockBackFlushUtils_1", "scmc-mm-mdc"),
					title, message);
			for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
				setErr(entry, res, stockBFMap, text);
			}
		}
		// Failed bills are removed from the caller's list in place, so the next step runs only on
		// the bills that passed.
		targetBillObjs.removeAll(failed);
	}

	/**
	 * 上一步成功、这一步失败的目标单据不保留：撤销提交后删除。
	 */
	public static void deleteRes(OperationResult before, OperationResult after, String targetName) {
		// Bills that passed the earlier operation but not the later one are rolled back.
		Set<String> passed = new HashSet<>(16);
		for (Object pk : after.getSuccessPkIds()) {
			passed.add(String.valueOf(pk));
		}
		List<Object> rollback = new ArrayList<>(4);
		for (Object pk : before.getSuccessPkIds()) {
			if (!passed.contains(String.valueOf(pk))) {
				rollback.add(pk);
			}
		}
		if (rollback.isEmpty()) {
			return;
		}
		OperateOption option = getOperateOption();
		// Unsubmit runs before delete, on the same ids and options; the results of both calls are
		// not checked.
		OperationServiceHelper.executeOperate("unsubmit", targetName, rollback.toArray(), option);
		OperationServiceHelper.executeOperate("delete", targetName, rollback.toArray(), option);
	}

	// ---------------------------------------------------------------- 批号匹配与库存

	/**
	 * 即时库存查询参数：data 为查询条件（库存组织、物料、仓库、仓位、批号）的 JSON 文本，也用作同一库存的缓存键；
	 * 各条件也以其键直接放入。
	 */
	public static Map<String, Object> getInvQtyParams(DynamicObject entry, DynamicObject org) {
		// The map keeps insertion order, so equal conditions always produce the same JSON text,
		// which is why that text can serve as a cache key.
		Map<String, Object> condition = new LinkedHashMap<>(8);
		// A missing org, warehouse or location becomes 0; queryAvailable ignores a zero warehouse
		// or location.
		condition.put("org", org == null ? 0L : org.getPkValue());
		condition.put("material", getMasterId(entry));
		DynamicObject warehouse = entry.getDynamicObject("warehouse");
		condition.put("warehouse", warehouse == null ? 0L : warehouse.getPkValue());
		DynamicObject location = entry.getDynamicObject("location");
		condition.put("location", location == null ? 0L : location.getPkValue());
		String lotnumber = entry.getString("lotnumber");
		if (StringUtils.isNotBlank(lotnumber)) {
			// A blank lot number is left out, so the query covers all lots.
			condition.put("lotnumber", lotnumber);
		}
		Map<String, Object> params = new LinkedHashMap<>(condition);
		// The JSON is built from the conditions before "data" is added, so it does not include
		// itself.
		params.put("data", JSON.toJSONString(condition));
		return params;
	}

	private static Object getMasterId(DynamicObject entry) {
		DynamicObject material = entry.getDynamicObject("material");
		if (material == null) {
			return 0L;
		}
		DynamicObject master = material.getDynamicObject("masterid");
		// Uses the material's master id when present, otherwise the material's own id.
		return master == null ? material.getPkValue() : master.getPkValue();
	}

	/** 即时库存中满足条件的可用基本数量（按批号分行，批号升序）。 */
	private static List<DynamicObject> queryAvailable(Map<String, Object> params) {
		QFilter filter = new QFilter("org", "=", params.get("org"));
		filter.and(new QFilter("material", "=", params.get("material")));
		// Warehouse and location filter only when they are non-zero; org and material always
		// filter.
		if (MDCDyObjUtil.isNotEmptyId(params.get("warehouse"))) {
			filter.and(new QFilter("warehouse", "=", params.get("warehouse")));
		}
		if (MDCDyObjUtil.isNotEmptyId(params.get("location"))) {
			filter.and(new QFilter("location", "=", params.get("location")));
		}
		if (params.get("lotnumber") != null) {
			filter.and(new QFilter("lotnumber", "=", params.get("lotnumber")));
		}
		// Only balances with a positive available quantity are returned, sorted by lot number in
		// ascending order.
		filter.and(new QFilter("avbbaseqty", ">", BigDecimal.ZERO));
		return QueryServiceHelper.query("im_inv_realbalance", "lotnumber,avbbaseqty", new QFilter[] {filter}, "lotnumber");
	}

	/**
	 * 批号自动匹配：启用批号管理而未录批号的分录按即时库存的批号（升序）分配，一个批号不够时拆分分录。
	 * 没有可匹配的批号库存时：有倒冲行（平台倒冲）则这些行记为失败并移出分录，否则返回失败信息。库存不够全部
	 * 数量时，检查库存（pagecachebfinvqty 为 true）则按库存部分倒冲，否则余量留在最后一个批号上。
	 *
	 * @return 空串表示全部匹配
	 */
	public static String handleMatchingRule(List<DynamicObject> targetBillObjs, String pagecachebfinvqty,
			Map<Object, List<DynamicObject>> stockBFMap, Map<DynamicObject, String> res) {
		// Any value other than "true", including null, turns off the inventory check.
		boolean checkInv = "true".equals(pagecachebfinvqty);
		StringBuilder errors = new StringBuilder();
		// Lot lists are cached per condition JSON across all bills, and their quantities are
		// reduced as lots are taken, so later entries see only what earlier entries left.
		Map<String, List<Object[]>> lotCache = new HashMap<>(16);
		for (DynamicObject bill : targetBillObjs) {
			DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
			List<DynamicObject> removes = new ArrayList<>(4);
			// Iterates over a copy because splitByLots adds rows to entries during the loop.
			for (DynamicObject entry : new ArrayList<>(entries)) {
				// Entries that already have a lot, or whose material is not lot-managed, are
				// skipped.
				if (StringUtils.isNotBlank(entry.getString("lotnumber")) || !isLotManaged(entry)) {
					continue;
				}
				Map<String, Object> params = getInvQtyParams(entry, bill.getDynamicObject("org"));
				String cacheKey = String.valueOf(params.get("data"));
				List<Object[]> lots = lotCache.get(cacheKey);
				if (lots == null) {
					lots = new ArrayList<>(4);
					for (DynamicObject row : queryAvailable(params)) {
						lots.add(new Object[] {row.getString("lotnumber"), row.getBigDecimal("avbbaseqty")});
					}
					lotCache.put(cacheKey, lots);
				}
				String materialName = entry.getDynamicObject("material") == null ? ""
						: entry.getDynamicObject("material").getString("name");
				BigDecimal need = entry.getBigDecimal("baseqty");
				List<Object[]> used = new ArrayList<>(2);
				// Greedy over lots in ascending order, taking the smaller of the available and
				// still-needed quantity. Example: need 10 with lots L1 = 4 and L2 = 3 takes 4 and
				// 3, leaving 3 unmet.
				for (Object[] lot : lots) {
					BigDecimal avb = (BigDecimal) lot[1];
					if (need.compareTo(BigDecimal.ZERO) <= 0) {
						break;
					}
					if (avb.compareTo(BigDecimal.ZERO) <= 0) {
						continue;
					}
					BigDecimal take = avb.min(need);
					used.add(new Object[] {lot[0], take});
					lot[1] = avb.subtract(take);
					need = need.subtract(take);
				}
				if (used.isEmpty()) {
					String msg = String.format(ResManager.loadKDString("物料%s没有可匹配批号的库存，倒冲失败。", "StockBackFlushUtils_5",
							"scmc-mm-mdc"), materialName);
					// With res null, the message is collected and the entry stays. With res
					// present, the entry's rows fail and the entry is removed.
					if (res == null) {
						errors.append(msg);
					} else {
						setErr(entry, res, stockBFMap, msg);
						removes.add(entry);
					}
					continue;
				}
				// Continuing the example: with the check on, the rows are marked E and the entry
				// splits into 4 and 3; with it off, L2 takes the extra 3, so the split is 4 and 6.
				if (need.compareTo(BigDecimal.ZERO) > 0) {
					if (checkInv) {
						setErr(entry, res, stockBFMap, PART);
					} else {
						Object[] last = used.get(used.size() - 1);
						last[1] = ((BigDecimal) last[1]).add(need);
					}
				}
				splitByLots(entries, entry, used);
			}
			// Removals happen only after the loop over the copy has finished.
			entries.removeAll(removes);
		}
		// Bills left with no entries are dropped from the caller's list.
		removeEmptyBills(targetBillObjs);
		return errors.toString();
	}

	private static boolean isLotManaged(DynamicObject entry) {
		DynamicObject material = entry.getDynamicObject("material");
		if (material == null) {
			return false;
		}
		// Uses the loaded material's enablelot flag when the property exists; otherwise it queries
		// the inventory info by master id.
		if (material.containsProperty("enablelot")) {
			return material.getBoolean("enablelot");
		}
		DynamicObject info = QueryServiceHelper.queryOne("bd_materialinventoryinfo", "enablelot",
				new QFilter[] {new QFilter("masterid", "=", getMasterId(entry))});
		return info != null && info.getBoolean("enablelot");
	}

	/** 分录按所用批号拆分：第一个批号留在原分录，其余批号各新增一行，数量按基本数量比例换算。 */
	private static void splitByLots(DynamicObjectCollection entries, DynamicObject entry, List<Object[]> used) {
		BigDecimal baseqty = entry.getBigDecimal("baseqty");
		BigDecimal qty = entry.getBigDecimal("qty");
		BigDecimal qty2nd = entry.getBigDecimal("qtyunit2nd");
		for (int i = 0; i < used.size(); i++) {
			// Row 0 reuses the original entry; each later row is a new entry copying every value
			// except id and seq.
			DynamicObject row = entry;
			if (i > 0) {
				row = entries.addNew();
				for (Map.Entry<String, Object> value : entry.values().entrySet()) {
					if (!"id".equals(value.getKey()) && !"seq".equals(value.getKey())) {
						row.set(value.getKey(), value.getValue());
					}
				}
			}
			BigDecimal take = (BigDecimal) used.get(i)[1];
			row.set("lotnumber", used.get(i)[0]);
			// Quantities are scaled from the original totals read before any change. Example:
			// baseqty 10 and qty 20 split into 4 and 6 give qty 8 and 12.
			setQtyByBase(row, take, baseqty, qty, qty2nd);
		}
	}

	/** 按新的基本数量等比例调整数量与辅助数量。 */
	private static void setQtyByBase(DynamicObject entry, BigDecimal newBase, BigDecimal oldBase, BigDecimal oldQty,
			BigDecimal oldQty2nd) {
		entry.set("baseqty", newBase);
		// A zero old base quantity sets only baseqty and leaves qty and the secondary quantity
		// unchanged.
		if (oldBase.compareTo(BigDecimal.ZERO) == 0) {
			return;
		}
		// The scale is the old quantity's scale, but at least 4, rounded half-up, and trailing
		// zeros are then stripped.
		entry.set("qty", oldQty.multiply(newBase).divide(oldBase, oldQty.scale() < 4 ? 4 : oldQty.scale(), BigDecimal.ROUND_HALF_UP)
				.stripTrailingZeros());
		entry.set("qtyunit2nd", oldQty2nd.multiply(newBase)
				.divide(oldBase, oldQty2nd.scale() < 4 ? 4 : oldQty2nd.scale(), BigDecimal.ROUND_HALF_UP).stripTrailingZeros());
	}

	/**
	 * 库存检查（pagecachebfinvqty 为 true 时）：分录数量超过可用库存的按库存部分倒冲（倒冲行记为“E”），
	 * 没有库存的分录移出并记为失败；没有分录的单据移出。
	 */
	public static void handleInvQty(List<DynamicObject> targetBillObjs, String pagecachebfinvqty,
			Map<Object, List<DynamicObject>> stockBFMap, Map<DynamicObject, String> res) {
		// Unless the flag is "true", nothing is changed.
		if (!"true".equals(pagecachebfinvqty)) {
			return;
		}
		// Tracks the remaining available quantity per condition across all bills; the first use of
		// a condition queries and sums all of its lots.
		Map<String, BigDecimal> available = new HashMap<>(16);
		for (DynamicObject bill : targetBillObjs) {
			DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
			List<DynamicObject> removes = new ArrayList<>(4);
			for (DynamicObject entry : entries) {
				Map<String, Object> params = getInvQtyParams(entry, bill.getDynamicObject("org"));
				String key = String.valueOf(params.get("data"));
				BigDecimal avb = available.get(key);
				if (avb == null) {
					avb = BigDecimal.ZERO;
					for (DynamicObject row : queryAvailable(params)) {
						avb = avb.add(row.getBigDecimal("avbbaseqty"));
					}
				}
				BigDecimal baseqty = entry.getBigDecimal("baseqty");
				// With no stock left, the entry's rows fail and the entry is removed.
				if (avb.compareTo(BigDecimal.ZERO) <= 0) {
					setErr(entry, res, stockBFMap, ResManager.loadKDString("库存不足，倒冲失败。", "StockBackFlushUtils_6", "scmc-mm-mdc"));
					removes.add(entry);
				} else if (baseqty.compareTo(avb) > 0) {
					setQtyByBase(entry, avb, baseqty, entry.getBigDecimal("qty"), entry.getBigDecimal("qtyunit2nd"));
					setErr(entry, res, stockBFMap, PART);
					avb = BigDecimal.ZERO;
				} else {
					avb = avb.subtract(baseqty);
				}
				// The remainder is stored so later entries on the same stock see the reduced
				// quantity.
				available.put(key, avb);
			}
			entries.removeAll(removes);
		}
		removeEmptyBills(targetBillObjs);
	}

	private static void removeEmptyBills(List<DynamicObject> targetBillObjs) {
		List<DynamicObject> empty = new ArrayList<>(2);
		for (DynamicObject bill : targetBillObjs) {
			if (bill.getDynamicObjectCollection("billentry").isEmpty()) {
				empty.add(bill);
			}
		}
		targetBillObjs.removeAll(empty);
	}

	// ---------------------------------------------------------------- 事务类型与方向

	/**
	 * 单据第一行工单（委外完工入库单取 manubillid，其它取 mainbillid）的生产事务类型，按工单主键。
	 */
	public static Map<Long, DynamicObject> getTransMap(DynamicObject[] bills, String field) {
		Map<String, Set<Long>> orderIds = new HashMap<>(2);
		for (DynamicObject bill : bills) {
			DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
			if (entries.isEmpty()) {
				continue;
			}
			// Outsourcing completion bills read manubillid and load from om_mftorder; all other
			// bills read mainbillid and load from pom_mftorder. Only the first entry's order is
			// used for each bill.
			boolean isOm = "im_mdc_omcmplinbill".equals(bill.getDataEntityType().getName());
			long orderId = entries.get(0).getLong(isOm ? "manubillid" : "mainbillid");
			orderIds.computeIfAbsent(isOm ? "om_mftorder" : "pom_mftorder", k -> new HashSet<>(16)).add(orderId);
		}
		Map<Long, DynamicObject> transMap = new HashMap<>(16);
		for (Map.Entry<String, Set<Long>> entry : orderIds.entrySet()) {
			// Only transactiontype plus the given field is loaded, so the full transaction type is
			// taken from the cache; if the cache misses, the partly loaded object is kept.
			for (DynamicObject order : BusinessDataServiceHelper.load(entry.getKey(), "transactiontype." + field,
					new QFilter[] {new QFilter("id", "in", entry.getValue())})) {
				DynamicObject trans = order.getDynamicObject("transactiontype");
				if (trans != null) {
					DynamicObject full = BusinessDataServiceHelper.loadSingleFromCache(trans.getPkValue(),
							trans.getDataEntityType().getName());
					// Orders without a transaction type get no entry in the map.
					transMap.put(order.getLong("id"), full == null ? trans : full);
				}
			}
		}
		return transMap;
	}

	/** 库存事务的业务方向（0 正向，1 反向）。 */
	public static String getBizDirection(DynamicObject invscheme) {
		if (invscheme == null) {
			return "";
		}
		// Uses the already-loaded value when present, otherwise the cached full object; returns ""
		// for a null invscheme or a cache miss.
		if (invscheme.get("bizdirection") != null) {
			return invscheme.getString("bizdirection");
		}
		DynamicObject full = BusinessDataServiceHelper.loadSingleFromCache(invscheme.getPkValue(),
				invscheme.getDataEntityType().getName());
		return full == null ? "" : full.getString("bizdirection");
	}

	// ---------------------------------------------------------------- 倒冲日志

	/**
	 * 倒冲结果写入倒冲日志（不保存），并更新来源单据的倒冲状态。结果：success 成功，E 库存不足部分倒冲，空串
	 * 未处理（手工终止），其它为失败原因。日志状态：倒冲 A 成功、B 失败、E 部分；取消倒冲 C 成功、F 失败。
	 */
	public static void delResLog(Map<DynamicObject, String> res, String opType, DynamicObject backFlushLog) {
		// Source entry statuses are recalculated before the log rows are added.
		updateBFStatus(res);
		// A log with no billno is treated as new: it gets status C, the number "mft" followed by
		// its pk, and creator fields. An existing log only has its modifier fields updated.
		if (StringUtils.isBlank(backFlushLog.getString("billno"))) {
			backFlushLog.set("billstatus", "C");
			backFlushLog.set("billno", "mft" + backFlushLog.getPkValue());
			backFlushLog.set("createtime", TimeServiceHelper.now());
			backFlushLog.set("creator", UserServiceHelper.getCurrentUser("id"));
		}
		backFlushLog.set("modifytime", TimeServiceHelper.now());
		backFlushLog.set("modifier", UserServiceHelper.getCurrentUser("id"));
		DynamicObjectCollection entries = backFlushLog.getDynamicObjectCollection("billentry");
		for (Map.Entry<DynamicObject, String> result : res.entrySet()) {
			DynamicObject key = result.getKey();
			String value = result.getValue();
			String bfstatus;
			// Example mappings: "" under unbackflush gives F with a manual-stop text, "success"
			// under backflush gives A with a single-space text, and E gives E for both operation
			// types.
			if ("".equals(value)) {
				bfstatus = "unbackflush".equals(opType) ? "F" : "B";
				value = ResManager.loadKDString("手工终止任务。", "StockBackFlushUtils_7", "scmc-mm-mdc");
			} else if (SUCCESS.equals(value)) {
				bfstatus = "unbackflush".equals(opType) ? "C" : "A";
				value = " ";
			} else if (PART.equals(value)) {
				bfstatus = "E";
				value = ResManager.loadKDString("库存不足，部分倒冲。", "StockBackFlushUtils_8", "scmc-mm-mdc");
			} else {
				// Any other value is itself the failure text, with status B, or F under
				// unbackflush.
				bfstatus = "unbackflush".equals(opType) ? "F" : "B";
			}
			// One log entry is added per result row, copying the row object's fields.
			DynamicObject entry = entries.addNew();
			entry.set("bfstatus", bfstatus);
			entry.set("sourcebillentry", key.get("sourcebillentry"));
			entry.set("sourcebillno", key.get("sourcebillno"));
			entry.set("billseq", key.get("billseq"));
			entry.set("biztime", key.get("biztime"));
			entry.set("materialid", key.get("materialid"));
			entry.set("productid", key.get("productid"));
			entry.set("materielmasterid", key.get("materielmasterid"));
			// A text longer than 1000 characters is logged in full, then cut to 999 characters
			// followed by ".....".
			if (value.length() > 1000) {
				logger.info("倒冲信息超长记录：" + value);
				value = value.substring(0, 999) + ".....";
			}
			entry.set("bfres", value);
			entry.set("sourcebillid", key.get("sourcebillid"));
			entry.set("sourcebillentryid", key.get("sourcebillentryid"));
			entry.set("stockid", key.get("stockid"));
			entry.set("stockentryid", key.get("stockentryid"));
		}
	}

	/** 来源单据分录的倒冲状态按倒冲后的已倒冲数量重算。 */
	private static void updateBFStatus(Map<DynamicObject, String> res) {
		Map<String, List<Object>> entryIds = new HashMap<>(4);
		for (DynamicObject key : res.keySet()) {
			// Groups source entry ids by source entity, so each entity's statuses are recalculated
			// in a single call.
			String entity = getEntity(key.getString("sourcebillentry"));
			entryIds.computeIfAbsent(entity, k -> new ArrayList<>(16)).add(key.getLong("sourcebillentryid"));
		}
		for (Map.Entry<String, List<Object>> entry : entryIds.entrySet()) {
			AutoBackFlushUtils.updateBFStatusByEntryId(entry.getValue(), entry.getKey());
		}
	}
}
