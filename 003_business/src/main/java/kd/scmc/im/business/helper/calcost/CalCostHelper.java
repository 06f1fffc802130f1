/*
 * Fills cost values and cost prices on inventory bill entries from stored configuration and remote
 * cost accounting services. setImBillCalCost gives each entry one enabled im_costpriceconf record
 * whose filter formula it meets. It then fetches recorded costs in batches of 1000 entry ids,
 * copies them onto the entries and saves. queryPrice requires a single enabled im_priceconf record
 * and filters bills by org and entry formula. It builds per-entry parameters from the accounting
 * field mapping, then converts, rounds and writes the returned price and formula amounts, keying
 * entries by seq instead of id at every step in bill mode.
 */
package kd.scmc.im.business.helper.calcost;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.helper.calcost.filter.QueryPriceOrgFilter;
import kd.scmc.im.consts.QueryCalCostConst;

/**
 * 核算成本、获取成本单价辅助类
 */
public class CalCostHelper {

	/**
	 * Fields read from im_costpriceconf: the entry level, the filter formula, the account
	 * selection and the costcolsmapentry rows that pair a cost record field with a bill field.
	 */
	private static final String SELECT_PROPERTIES =
			"number, enable, billentrykey, filterformula_tag, filterjson_tag, iscostmainaccount, accounttype, " +
					"costaccount, costcolsmapentry.costrecordfield, costcolsmapentry.costrecordfieldkey, " +
					"costcolsmapentry.imbillfield, costcolsmapentry.imbillfieldkey";

	/**
	 * Fields read from im_priceconf, including the price field to fill, the exchange-rate date
	 * field and table, the amount formula rows and the org rows that QueryPriceOrgFilter reads.
	 */
	private static final String PRICE_SELECT_PROPERTIES =
			"number, enable, billentrykey, priceobject, billfilterscript_tag, pricefieldkey, exratedatefieldkey, "
					+ "exratetable, amountcalentry, amountcalentry.amountfieldkey, "
					+ "amountcalentry.formulascript_tag, orgentry, orgentry.org, orgentry.isincludesuborg";

	/**
	 * Slice size used both when loading bills and when calling the remote cost query;
	 * getSplitIdList cuts id sets into slices of at most this many.
	 */
	private static final int SPLIT_NUMS = 1000;

	/**
	 * 设置库存单据的核算成本
	 */
	public static void setImBillCalCost(Map<String, Object> param) {

		// Expects billIds, entityName and operationKey in param; configs are selected by bill
		// entity and operation together.
		Set<Long> billIds = (Set<Long>) param.get("billIds");
		String entityName = (String) param.get("entityName");
		String operationKey = (String) param.get("operationKey");

		QFilter qFilter = new QFilter("imbill", "=", entityName).and("operation", "=", operationKey);
		DynamicObject[] costConfigs =
				BusinessDataServiceHelper.load("im_costpriceconf", SELECT_PROPERTIES, qFilter.toArray());
		if (costConfigs.length == 0) {
			throw new KDBizException(ResManager.loadKDString("库存单据未配置获取成本配置，获取成本失败。", "CalCostHelper_0", "scmc-im-business"));
		}

		// Only enabled configs take part, and having none left is reported with a different
		// message than having no config at all.
		Set<DynamicObject> enableCostConfigs = new HashSet<>(16);
		for (DynamicObject costConfig : costConfigs) {
			boolean enable = costConfig.getBoolean("enable");
			if (enable) {
				enableCostConfigs.add(costConfig);
			}
		}

		if (enableCostConfigs.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("库存单据的成本配置已被禁用，获取成本失败。", "CalCostHelper_1", "scmc-im-business"));
		}

		// Bills are loaded in slices of 1000 ids and merged into one map keyed by bill primary
		// key.
		List<List<Long>> splitIdList = getSplitIdList(billIds);

		Map<Object, DynamicObject> allDataEntityMap = new HashMap<>(16);
		for (List<Long> idList : splitIdList) {
			Map<Object, DynamicObject> dataEntityMap =
					BusinessDataServiceHelper.loadFromCache(idList.toArray(), entityName);
			allDataEntityMap.putAll(dataEntityMap);
		}

		Map<Long, DynamicObject> entryConfigMap = new HashMap<>(16);
		Set<DynamicObject> matchDymS = new HashSet<>(16);
		Set<DynamicObject> unMatchDymS = new HashSet<>(16);
		// Every enabled config is tested against every entry of every bill. Its billentrykey
		// decides whether the formula runs on billentry rows or on their afterentity rows, and
		// isMatchEntry keeps at most one config per row id.
		for (DynamicObject costConfig : enableCostConfigs) {
			String filterFormula = costConfig.getString("filterformula_tag");
			String billEntryKey = costConfig.getString("billentrykey");
			for (Entry<Object, DynamicObject> dataEntityMap : allDataEntityMap.entrySet()) {
				DynamicObject dataEntity = dataEntityMap.getValue();
				MainEntityType entityType = (MainEntityType) dataEntity.getDataEntityType();
				DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("billentry");
				for (DynamicObject entry : entrys) {
					if ("afterentity".equals(billEntryKey)) {
						DynamicObjectCollection afterEntrys = entry.getDynamicObjectCollection(billEntryKey);
						for (DynamicObject afterEntry : afterEntrys) {
							isMatchEntry(afterEntry, costConfig, entityType, filterFormula, entryConfigMap);
						}
					} else {
						isMatchEntry(entry, costConfig, entityType, filterFormula, entryConfigMap);
					}
				}
			}
		}

		Set<Long> matchEntryIds = entryConfigMap.keySet();
		for (Entry<Object, DynamicObject> dataEntityMap : allDataEntityMap.entrySet()) {
			DynamicObject dataEntity = dataEntityMap.getValue();
			Set<Long> billEntryIds = new HashSet<>(16);// 单据不空分录id
			DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("billentry");
			for (DynamicObject entry : entrys) {
				billEntryIds.add(entry.getLong("id"));
				// After-entry ids are collected whenever the row type has an afterentity
				// collection, so a bill whose only matches are after-entries still counts as
				// matched.
				if (entry.getDataEntityType().getProperties().containsKey("afterentity")) {
					DynamicObjectCollection afterEntrys = entry.getDynamicObjectCollection("afterentity");
					for (DynamicObject afterEntry : afterEntrys) {
						billEntryIds.add(afterEntry.getLong("id"));
					}
				}
			}

			// 获取不匹配过滤条件的分录
			if (!billEntryIds.removeAll(matchEntryIds)) {
				// Reached when removeAll changed nothing, meaning none of the bill's row ids
				// matched; this also covers a bill with no entries. A bill with even one matched
				// row goes to the else branch.
				unMatchDymS.add(dataEntity);
			} else {
				matchDymS.add(dataEntity);
			}
		}

		// All unmatched bills are reported in one error, so nothing is saved if any bill falls
		// outside every config.
		if (!unMatchDymS.isEmpty()) {
			StringBuilder billNums = new StringBuilder();
			for (DynamicObject unMatchDym : unMatchDymS) {
				billNums.append(unMatchDym.getString("billno"));
				billNums.append(",");
			}
			// Drops the trailing separator, e.g. "A001,A002," becomes "A001,A002".
			billNums.deleteCharAt(billNums.lastIndexOf(","));
			throw new KDBizException(String.format(
					ResManager.loadKDString("[%s]不在成本配置的数据范围，获取成本失败。", "CalCostHelper_3", "scmc-im-business"),
					billNums));
		}

		// Regroups the per-row choice by config, so each config queries cost records only for the
		// rows assigned to it.
		Map<DynamicObject, Set<Long>> configEntryMap = getConfigEntryMap(entryConfigMap);
		Map<Object, Map<String, Object>> allImBillValueMap = new HashMap<>(16);
		for (Entry<DynamicObject, Set<Long>> configEntrys : configEntryMap.entrySet()) {
			DynamicObject costConfig = configEntrys.getKey();
			Set<Long> entryIds = configEntrys.getValue();
			String billEntryKey = costConfig.getString("billentrykey");

			DynamicObjectCollection costColsMapEntryS = costConfig.getDynamicObjectCollection("costcolsmapentry");
			// A config with no field mapping, or whose query returned no rows, adds nothing; the
			// error below fires only when every config came back empty.
			if (costColsMapEntryS.isEmpty()) {
				continue;
			}
			Map<String, String> colsMap = getColsMap(costColsMapEntryS);
			List<Map<String, Object>> costFieldMapList = getCostFieldMapList(entityName, costConfig, entryIds);
			if (costFieldMapList.isEmpty()) {
				continue;
			}
			// Results of all configs are merged into one map keyed by bizbillentryid, which
			// setBillEntryField later looks up by row primary key.
			Map<Object, Map<String, Object>> imBillValueList = getImBillValueList(colsMap, costFieldMapList);
			allImBillValueMap.putAll(imBillValueList);
		}
		if (allImBillValueMap.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("查询的核算成本为空。", "CalCostHelper_2", "scmc-im-business"));
		}
		List<String> transformBills = QueryCalCostConst.getTransformBill();
		for (DynamicObject matchDym : matchDymS) {
			DynamicObjectCollection entryS = matchDym.getDynamicObjectCollection("billentry");
			setBillEntryField(entityName, entryS, allImBillValueMap);
			// afterentity rows are written only for bill types listed by
			// QueryCalCostConst.getTransformBill, while billentry rows are always written.
			if (transformBills.contains(entityName)) {
				for (DynamicObject entry : entryS) {
					DynamicObjectCollection afterEntrys = entry.getDynamicObjectCollection("afterentity");
					setBillEntryField(entityName, afterEntrys, allImBillValueMap);
				}
			}
		}
		// Only reached when every bill matched, so matchDymS holds all loaded bills.
		SaveServiceHelper.update(matchDymS.toArray(new DynamicObject[0]));
	}


	/**
	 * 获取成本单价
	 */
	public static void queryPrice(Map<String, Object> param) {

		// Besides the keys used by setImBillCalCost, reads modelType, the in-memory bill used when
		// modelType is "bill", and fromDatabase, which decides whether results are saved here.
		Set<Long> billIds = (Set<Long>) param.get("billIds");
		String entityName = (String) param.get("entityName");
		String operationKey = (String) param.get("operationKey");
		String modelType = (String) param.get("modelType");
		DynamicObject bill = (DynamicObject) param.get("bill");
		Object fromDatabase = param.get("fromDatabase");

		QFilter qFilter = new QFilter("imbill", "=", entityName).and("operation", "=", operationKey);
		DynamicObject[] priceConfigs =
				BusinessDataServiceHelper.load("im_priceconf", PRICE_SELECT_PROPERTIES, qFilter.toArray());

		// 提示单据未配置获取成本单价
		if (priceConfigs.length == 0) {
			throw new KDBizException(ResManager.loadKDString("未配置获取成本单价配置，获取成本单价失败。", "CalCostHelper_4", "scmc-im-business"));
		} else if (priceConfigs.length > 1) {
			throw new KDBizException(ResManager.loadKDString("获取成本单价配置不唯一，请检查配置。", "CalCostHelper_8", "scmc-im-business"));
		}

		// Exactly one config must exist for the bill type and operation; zero and several are both
		// rejected above.
		DynamicObject priceConfig = priceConfigs[0];

		boolean enable = priceConfig.getBoolean("enable");
		if (!enable) {
			throw new KDBizException(ResManager.loadKDString("获取成本单价配置已被禁用，获取成本单价失败。", "CalCostHelper_5", "scmc-im-business"));
		}

		// Config problems are reported even when billIds is empty; only after those checks does an
		// empty id set end the call. In bill mode billIds must still be non-empty for the passed
		// bill to be handled.
		if (billIds.isEmpty()) {
			return;
		}

		// 获取单据实体类型
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);

		DynamicObject[] bills;
		// 单据模式时直接使用当前单据
		if (("bill").equals(modelType)) {
			// The passed bill is used as is instead of loading by id, and from here on its rows
			// are keyed by seq instead of id.
			bills = new DynamicObject[] {bill};
		} else {
			bills = BusinessDataServiceHelper.load(billIds.toArray(), entityType);
		}

		// 获取适用组织匹配单据
		List<DynamicObject> applyOrgBills = QueryPriceOrgFilter.filterByApplyOrg(entityType, priceConfig, bills);

		// 匹配单据分录
		List<Long> matchEntryIds = matchEntry(entityType, applyOrgBills, priceConfig, modelType);
		// 过滤不满足过滤条件单据
		String billEntryKey = priceConfig.getString("billentrykey");
		// Any bill none of whose rows at the configured level passed the formula aborts the whole
		// call with its bill number.
		Set<DynamicObject> matchDymS = filterBill(applyOrgBills, matchEntryIds, billEntryKey, modelType);

		// 构建获取单价外部参数
		Map<Long, Map<String, Object>> priceParam =
				preparePriceParam(entityName, entityType, billEntryKey, matchDymS, modelType, matchEntryIds);

		String priceObject = priceConfig.getString("priceobject");

		// Sends the priceobject and the per-row parameter map; results are looked up by the same
		// id or seq keys, and each value must carry price and currency.
		Map<Object, Map<String, Object>> costPriceResult = (Map<Object, Map<String, Object>>) DispatchServiceHelper
				.invokeBizService("fi", "cal", "CalCostPriceService", "getPrice4ExtSys",
						new Object[] {priceObject, priceParam});
		if (costPriceResult == null || costPriceResult.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("查询的成本单价为空。", "CalCostHelper_9", "scmc-im-business"));
		}

		// 设置分录价格字段
		for (DynamicObject matchDym : matchDymS) {
			DynamicObjectCollection entrys = matchDym.getDynamicObjectCollection("billentry");

			for (DynamicObject entry : entrys) {

				if (("afterentity").equals(billEntryKey)) {
					DynamicObjectCollection afterEntrys = entry.getDynamicObjectCollection("afterentity");
					for (DynamicObject afterEntry : afterEntrys) {
						calSetEntryPrice(entityType, matchDym, afterEntry, priceConfig, costPriceResult, modelType);
					}
				} else {
					calSetEntryPrice(entityType, matchDym, entry, priceConfig, costPriceResult, modelType);
				}
			}
		}

		// 来源于数据库时保存单据
		if (Boolean.TRUE.equals(fromDatabase)) {
			// Unless fromDatabase is TRUE, the changes stay on the in-memory objects for the
			// caller to save.
			SaveServiceHelper.update(matchDymS.toArray(new DynamicObject[0]));
		}

	}

	/**
	 * Evaluates billfilterscript_tag on each row at the configured level and returns the key of
	 * each passing row: seq in bill mode, primary id otherwise.
	 */
	private static List<Long> matchEntry(MainEntityType entityType, List<DynamicObject> applyOrgBills,
			DynamicObject priceConfig, String modelType) {
		String filterScript = priceConfig.getString("billfilterscript_tag");
		String billEntryKey = priceConfig.getString("billentrykey");

		List<Long> matchEntryIds = new ArrayList<>(16);
		for (DynamicObject bill : applyOrgBills) {
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");

			for (DynamicObject entry : entrys) {

				if (("afterentity").equals(billEntryKey)) {
					DynamicObjectCollection afterEntrys = entry.getDynamicObjectCollection(billEntryKey);
					for (DynamicObject afterEntry : afterEntrys) {
						if (isMatch(afterEntry, entityType, filterScript)) {
							// 单据模式下使用分录序号
							if (("bill").equals(modelType)) {
								matchEntryIds.add(afterEntry.getLong("seq"));
							} else {
								matchEntryIds.add(afterEntry.getLong("id"));
							}
						}
					}
				} else {
					if (isMatch(entry, entityType, filterScript)) {
						if (("bill").equals(modelType)) {
							matchEntryIds.add(entry.getLong("seq"));
						} else {
							matchEntryIds.add(entry.getLong("id"));
						}
					}
				}
			}
		}
		return matchEntryIds;
	}

	/**
	 * Collects each bill's row keys at the same level and with the same id or seq choice as
	 * matchEntry, then accepts the bill if at least one key is in matchEntryIds. Unlike
	 * setImBillCalCost, a bill with no rows at that level is accepted, because the isEmpty test
	 * sends it to the else branch.
	 */
	private static Set<DynamicObject> filterBill(List<DynamicObject> applyOrgBills, List<Long> matchEntryIds,
			String billEntryKey, String modelType) {
		Set<DynamicObject> matchDymS = new HashSet<>(16);
		Set<DynamicObject> unMatchDymS = new HashSet<>(16);
		for (DynamicObject bill : applyOrgBills) {
			List<Long> billEntryIds = new ArrayList<>(16);// 单据不空分录id
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");

			for (DynamicObject entry : entrys) {

				if (("afterentity").equals(billEntryKey)) {
					DynamicObjectCollection afterEntrys = entry.getDynamicObjectCollection("afterentity");
					for (DynamicObject afterEntry : afterEntrys) {
						if (("bill").equals(modelType)) {
							billEntryIds.add(afterEntry.getLong("seq"));
						} else {
							billEntryIds.add(afterEntry.getLong("id"));
						}
					}
				} else {
					if (("bill").equals(modelType)) {
						billEntryIds.add(entry.getLong("seq"));
					} else {
						billEntryIds.add(entry.getLong("id"));
					}
				}
			}

			// 获取不匹配过滤条件的分录
			if (!billEntryIds.removeAll(matchEntryIds) && !billEntryIds.isEmpty()) {
				unMatchDymS.add(bill);
			} else {
				matchDymS.add(bill);
			}
		}

		if (!unMatchDymS.isEmpty()) {
			StringBuilder billNums = new StringBuilder();
			for (DynamicObject unMatchDym : unMatchDymS) {
				billNums.append(unMatchDym.getString("billno"));
				billNums.append(",");
			}
			billNums.deleteCharAt(billNums.lastIndexOf(","));
			throw new KDBizException(String.format(
					ResManager.loadKDString("[%s]不符合成本单价配置的规则启用条件，获取成本单价失败。", "CalCostHelper_6", "scmc-im-business"),
					billNums));
		}
		return matchDymS;
	}

	/**
	 * 构造传递开发接口参数，key:明细ID（单据模式下为分录序号），value:单据头及分录映射字段值、entityobject:业务实体标识
	 */
	private static Map<Long, Map<String, Object>> preparePriceParam(String entityName, MainEntityType entityType,
			String entryKey, Set<DynamicObject> matchDymS, String modelType, List<Long> matchEntryIds) {
		// Keys match those in matchEntryIds; an empty bill set returns an empty map without
		// calling the mapping service.
		Map<Long, Map<String, Object>> priceParam = new HashMap<>(16);
		if (matchDymS.isEmpty()) {
			return priceParam;
		}
		Set<String> entities = new HashSet<>(1);
		entities.add(entityName);
		// 获取核算字段映射，key:业务实体标识，value：单据字段标识-核算字段标识
		Map<String, Map<String, String>> resultMapping = (Map<String, Map<String, String>>) DispatchServiceHelper
				.invokeBizService("fi", "cal", "CalCostPriceService", "getBizBillFields", new Object[] {entities});
		if (resultMapping == null || resultMapping.size() == 0) {
			String failReason =
					ResManager.loadKDString("未配置核算字段映射配置，无法进行价格查询。", "CalCostHelper_7", "scmc-im-business");
			throw new KDBizException(failReason);
		}
		// fieldMap goes from bill field key to accounting field key; it is inverted into two maps
		// keyed by accounting field, split by where the bill field lives.
		Map<String, String> fieldMap = resultMapping.get(entityName);
		Map<String, String> headFieldMap = new HashMap<>(fieldMap.size());
		Map<String, String> entryFieldMap = new HashMap<>(fieldMap.size());
		for (Entry<String, String> fieldKeys : fieldMap.entrySet()) {
			String billFieldKey = fieldKeys.getKey();
			String costFieldKey = fieldKeys.getValue();
			IDataEntityProperty findProperty = entityType.findProperty(billFieldKey);
			// Fields whose parent has no name are skipped, and fields whose parent is neither the
			// bill head nor the configured entry level are dropped, so with billentrykey
			// afterentity no billentry field is sent.
			String parentKey = findProperty.getParent().getName();

			if (StringUtils.isEmpty(parentKey)) {
				continue;
			} else if (parentKey.equals(entityName)) {
				// 单据头
				headFieldMap.put(costFieldKey, billFieldKey);
			} else if (parentKey.equals(entryKey)) {
				// 分录
				entryFieldMap.put(costFieldKey, billFieldKey);
			}
		}
		// 遍历单据行，根据映射字段取值
		for (DynamicObject matchDym : matchDymS) {
			// 单据头参数值
			Map<String, Object> headParamValue = getParamValue(matchDym, headFieldMap);
			// Each row gets the head values plus its own; buildPriceParam ignores rows whose key
			// is not in matchEntryIds.
			DynamicObjectCollection entrys = matchDym.getDynamicObjectCollection("billentry");
			for (DynamicObject entry : entrys) {
				if (("afterentity").equals(entryKey)) {
					DynamicObjectCollection afterEntrys = entry.getDynamicObjectCollection("afterentity");
					for (DynamicObject afterEntry : afterEntrys) {
						buildPriceParam(entityName, priceParam, entryFieldMap, headParamValue, afterEntry, modelType,
								matchEntryIds);
					}
				} else {
					buildPriceParam(entityName, priceParam, entryFieldMap, headParamValue, entry, modelType,
							matchEntryIds);
				}
			}
		}
		return priceParam;
	}

	private static void calSetEntryPrice(MainEntityType mainEntityType, DynamicObject bill, DynamicObject entry,
			DynamicObject priceConfig, Map<Object, Map<String, Object>> costPriceResult, String modelType) {
		// The key is a long that get boxes to Long, so the service's result map must use Long keys
		// equal to the values sent.
		long id = entry.getLong("id");
		// 单据模式下使用分录序号
		if (("bill").equals(modelType)) {
			id = entry.getLong("seq");
		}
		Map<String, Object> priceResult = costPriceResult.get(id);
		// Rows without a result are left unchanged.
		if (priceConfig == null || priceResult == null || priceResult.isEmpty()) {
			return;
		}
		BigDecimal price = (BigDecimal) priceResult.get("price");
		long currencyId = ((Long) priceResult.get("currency")).longValue();

		// 汇率转换参数
		String exRateDateFieldKey = priceConfig.getString("exratedatefieldkey");
		DynamicObject exrateTable = priceConfig.getDynamicObject("exratetable");
		String priceFieldKey = priceConfig.getString("pricefieldkey");
		// 取字段标识最后一段
		String priceFieldKeySplit = getSplitFieldKey(priceFieldKey);

		int amtPrecision = 2;
		int pricePrecision = 2;
		// The configured key may be a path such as billentry.price; only its last segment is
		// looked up on the row type, and the call fails if no such property exists.
		PriceProp priceProp = (PriceProp) entry.getDataEntityType().getProperties().get(priceFieldKeySplit);
		if (priceProp == null) {
			String failReason =
					ResManager.loadKDString("成本单价回填字段不存在，获取成本单价失败。", "CalCostHelper_10", "scmc-im-business");
			throw new KDBizException(failReason);
		}
		// The price field's control property names a currency field on the bill head, which gives
		// the target id and both precisions. Without it the target id stays 0 and both precisions
		// stay 2.
		String controlPropName = priceProp.getControlPropName();
		long tarCurrencyId = 0L;
		if (controlPropName != null) {
			DynamicObject tarCurrency = bill.getDynamicObject(controlPropName);
			if (tarCurrency != null) {
				tarCurrencyId = tarCurrency.getLong("id");
				amtPrecision = tarCurrency.getInt("amtprecision");
				pricePrecision = tarCurrency.getInt("priceprecision");
			}
		}

		RowDataModel rowDataModel = new RowDataModel(entry.getDataEntityType().getName(), mainEntityType);
		rowDataModel.setRowContext(entry);
		// 配置了汇率日期和汇率表时，将单价转换为单据币别
		if (StringUtils.isNotBlank(exRateDateFieldKey) && exrateTable != null) {
			// Conversion happens only when both the rate date field and the rate table are set and
			// the currencies differ; otherwise the returned price stays in its own currency.
			// Example: price 10 at rate 7.1 becomes 71.0 before rounding.
			Date exRateDate = bill.getDate(exRateDateFieldKey);
			long exRateTableId = exrateTable.getLong("id");
			if (currencyId != tarCurrencyId) {
				BigDecimal exRate =
						BaseDataServiceHelper.getExchangeRate(exRateTableId, currencyId, tarCurrencyId, exRateDate);
				if (exRate == null) {
					String failReason =
							ResManager.loadKDString("未查询到有效汇率，获取成本单价失败。", "CalCostHelper_11", "scmc-im-business");
					throw new KDBizException(failReason);
				}
				price = price.multiply(exRate);
			}
		}

		// 根据单据币别单价精度四舍五入
		price = price.setScale(pricePrecision, 4);
		// The value was rounded with mode 4, BigDecimal.ROUND_HALF_UP, so with pricePrecision 2 a
		// price of 12.345 is written as 12.35. It is written before the amount formulas below run
		// on the same row.
		rowDataModel.setValue(priceFieldKeySplit, price);
		// 发生金额取值公式
		DynamicObjectCollection amountCalEntrys = priceConfig.getDynamicObjectCollection("amountcalentry");

		DataEntityPropertyCollection properties = entry.getDataEntityType().getProperties();
		// Each amount row names a target field and a formula whose result must be a BigDecimal.
		// Targets of type AmountProp are rounded half-up to the currency's amount precision, e.g.
		// 71.005 becomes 71.01 at precision 2, while other targets keep the formula's scale.
		for (DynamicObject amountCalEntry : amountCalEntrys) {
			String amountFieldKey = amountCalEntry.getString("amountfieldkey");
			String amountFieldKeySplit = getSplitFieldKey(amountFieldKey);
			String formulaScript = amountCalEntry.getString("formulascript_tag");

			BigDecimal expressionValue = (BigDecimal) getExpressionValue(entry, mainEntityType, formulaScript);

			IDataEntityProperty amountFieldPro = (IDataEntityProperty) properties.get(amountFieldKeySplit);
			if (amountFieldPro instanceof AmountProp) {
				expressionValue = expressionValue.setScale(amtPrecision, 4);
			}

			rowDataModel.setValue(amountFieldKeySplit, expressionValue);
		}

	}

	private static void buildPriceParam(String entityName, Map<Long, Map<String, Object>> priceParam,
			Map<String, String> entryFieldMap, Map<String, Object> headParamValue, DynamicObject entry,
			String modelType, List<Long> matchEntryIds) {
		// Adds an entry only when the row's key (seq in bill mode, id otherwise) is in
		// matchEntryIds. Entry values go in after head values, so an accounting field mapped on
		// both levels takes the entry value, and entityobject is added last.
		long id = entry.getLong("id");
		// 单据模式下使用分录序号
		if (("bill").equals(modelType)) {
			id = entry.getLong("seq");
		}
		if (!matchEntryIds.contains(id)) {
			return;
		}
		Map<String, Object> entryPriceParam = new HashMap<>(4);
		entryPriceParam.putAll(headParamValue);
		Map<String, Object> entryParamValue = getParamValue(entry, entryFieldMap);
		entryPriceParam.putAll(entryParamValue);
		// 业务实体标识
		entryPriceParam.put("entityobject", entityName);
		priceParam.put(id, entryPriceParam);
	}

	/**
	 * 判断分录是否满足过滤条件
	 */
	private static boolean isMatch(DynamicObject entry, MainEntityType type, String filterFormula) {
		// Evaluates the formula against this row of the bill type; the result is cast to boolean,
		// so the formula must yield a Boolean.
		RowDataModel rowDataModel = new RowDataModel(entry.getDataEntityType().getName(), type);

		ExpressionParameter preConditionParam = new ExpressionParameter(filterFormula, rowDataModel);
		preConditionParam.setFcunLib(FunctionManage.get());
		preConditionParam.setActiveRow(entry);

		return (boolean) CalcExprHelper.getExpressionValue(preConditionParam);
	}

	/**
	 * 计算表达式的值
	 */
	private static Object getExpressionValue(DynamicObject entry, MainEntityType type, String filterFormula) {
		// Same setup as isMatch but returns the raw value; calSetEntryPrice casts it to
		// BigDecimal.
		RowDataModel rowDataModel = new RowDataModel(entry.getDataEntityType().getName(), type);

		ExpressionParameter preConditionParam = new ExpressionParameter(filterFormula, rowDataModel);
		preConditionParam.setFcunLib(FunctionManage.get());
		preConditionParam.setActiveRow(entry);

		return CalcExprHelper.getExpressionValue(preConditionParam);
	}

	/**
	 * 获取核算字段值
	 */
	private static Map<Object, Map<String, Object>> getImBillValueList(Map<String, String> colsMap,
			List<Map<String, Object>> costFieldMapList) {
		// Per returned cost row, maps each bill field to that row's cost value and keys the map by
		// bizbillentryid. A later row with the same id replaces the earlier one, and a mapped
		// field missing from the row is stored as null.
		Map<Object, Map<String, Object>> imBillValueList = new HashMap<>(16);
		Set<String> costRecordFields = colsMap.keySet();
		for (Map<String, Object> costFieldResultMap : costFieldMapList) {
			Map<String, Object> imBillValueMap = new HashMap<>(16);

			Object bizBillEntryId = costFieldResultMap.get("bizbillentryid");

			costRecordFields.forEach(field -> {
				imBillValueMap.put(colsMap.get(field), costFieldResultMap.get(field));
			});

			imBillValueList.put(bizBillEntryId, imBillValueMap);
		}
		return imBillValueList;
	}

	private static Map<String, String> getColsMap(DynamicObjectCollection costColsMapEntryS) {
		// Both sides are cut to the text after the last dot, e.g. billentry.qty becomes qty; a
		// later mapping row with the same cost field replaces the earlier one.
		Map<String, String> colsMap = new HashMap<>(16);
		for (DynamicObject costColsMapEntry : costColsMapEntryS) {

			String costRecordFieldKey = costColsMapEntry.getString("costrecordfieldkey");
			String imBillFieldKey = costColsMapEntry.getString("imbillfieldkey");
			// 获取字段标识最后一个'.'后的字符
			String[] costRecordFieldKeySplits = costRecordFieldKey.split("\\.");
			String costRecordFieldKeySplit = costRecordFieldKeySplits[costRecordFieldKeySplits.length - 1];

			String[] imBillFieldKeySplits = imBillFieldKey.split("\\.");
			String imBillFieldKeySplit = imBillFieldKeySplits[imBillFieldKeySplits.length - 1];

			colsMap.put(costRecordFieldKeySplit, imBillFieldKeySplit);
		}
		return colsMap;
	}

	/**
	 * 分批次获取核算字段值
	 */
	private static List<Map<String, Object>> getCostFieldMapList(String entityName, DynamicObject costConfig,
			Set<Long> entryIds) {
		// The request settings are the same for every batch and only bizbillentryids is replaced;
		// a missing account type or cost account is sent as null, and null batch results are
		// skipped.
		boolean isCostMainAccount = costConfig.getBoolean("iscostmainaccount");
		DynamicObject accountType = costConfig.getDynamicObject("accounttype");
		DynamicObject costAccount = costConfig.getDynamicObject("costaccount");
		// 1000条数据分批查询接口
		List<List<Long>> splitIdList = getSplitIdList(entryIds);
		Map<String, Object> paramMap = new HashMap<>(16);
		paramMap.put("bizentitynumber", entityName); // 业务实体标识
		paramMap.put("ismainaccount", isCostMainAccount); // 是否主账簿
		paramMap.put("costaccountids", costAccount == null ? null : costAccount.getPkValue()); // 成本账户
		paramMap.put("booktypeids", accountType == null ? null : accountType.getPkValue()); // 核算子账簿类型
		List<Map<String, Object>> allCostFieldList = new ArrayList<>(16);
		for (List<Long> splitEntryIds : splitIdList) {
			Set<Object> splitEntryIdSet = new HashSet<>(splitEntryIds);
			paramMap.put("bizbillentryids", splitEntryIdSet);
			List<Map<String, Object>> costFieldMapList = queryCostField(paramMap);

			if (costFieldMapList != null) {
				allCostFieldList.addAll(costFieldMapList);
			}
		}
		return allCostFieldList;
	}

	private static List<Map<String, Object>> queryCostField(Map<String, Object> paramMap) {
		// Remote call returning cost record rows, each expected to carry bizbillentryid plus the
		// mapped cost fields.
		return (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("fi", "cal",
				"CostRecordCostUpdateService", "getRecordCost", new Object[] {paramMap});
	}

	/**
	 * 获取核算配置对应单据分录id集合
	 */
	private static Map<DynamicObject, Set<Long>> getConfigEntryMap(Map<Long, DynamicObject> matchEntryConfig) {
		// Inverts row id to config into config to row ids; since each row id had one config, every
		// id lands in exactly one set.
		Map<DynamicObject, Set<Long>> configEntryMap = new HashMap<>(16);
		for (Entry<Long, DynamicObject> entryConfig : matchEntryConfig.entrySet()) {
			Long entryId = entryConfig.getKey();
			DynamicObject costConfig = entryConfig.getValue();

			Set<Long> entryIds = configEntryMap.get(costConfig);
			if (entryIds == null) {
				entryIds = new HashSet<>(16);
				entryIds.add(entryId);
				configEntryMap.put(costConfig, entryIds);
			} else {
				entryIds.add(entryId);
			}
		}
		return configEntryMap;
	}

	private static void isMatchEntry(DynamicObject entry, DynamicObject costConfig, MainEntityType entityType,
			String filterFormula, Map<Long, DynamicObject> entryConfigMap) {
		// On conflict the config with the larger primary key wins whatever the loop order, e.g.
		// configs 100 and 200 both matching leaves 200. billentry and afterentity rows share this
		// map, keyed by row primary key.
		Long configPkValue = (Long) costConfig.getPkValue();
		if (isMatch(entry, entityType, filterFormula)) {
			Long matchEntryId = (Long) entry.getPkValue();
			DynamicObject config = entryConfigMap.get(matchEntryId);
			if (config == null) {
				entryConfigMap.put(matchEntryId, costConfig);
			} else {
				// 分录ID匹配到多个核算配置时，取主键较大的配置
				Long configId = (Long) config.getPkValue();
				if (configId <= configPkValue) {
					entryConfigMap.put(matchEntryId, costConfig);
				}
			}
		}
	}

	/**
	 * 在库存单据分录上设置核算字段值
	 */
	private static void setBillEntryField(String entityNum, DynamicObjectCollection entryS,
			Map<Object, Map<String, Object>> imBillValueList) {
		// Copies every mapped value onto the row by field name and skips rows without values. For
		// im_materialreqoutbill a non-zero amount is also copied to remainpuramount, while a null
		// or zero amount leaves that field as it was.
		for (DynamicObject entry : entryS) {
			Object billEntryId = entry.getPkValue();
			Map<String, Object> imBillEntryValue = imBillValueList.get(billEntryId);
			if (imBillEntryValue == null || imBillEntryValue.isEmpty()) {
				continue;
			}
			imBillEntryValue.forEach(entry::set);
			if (("im_materialreqoutbill").equals(entityNum)) {
				BigDecimal amount = (BigDecimal) entry.get("amount");
				if (amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
					entry.set("remainpuramount", amount);
				}
			}
		}
	}

	/**
	 * getSplitIdList:按数量拆分ID <br/>
	 */
	private static List<List<Long>> getSplitIdList(Set<Long> billIdSet) {
		// 按数量拆分
		List<List<Long>> splitIdList = new ArrayList<>(16);
		// 转为list，方便获取分段id
		List<Long> billIdList = new ArrayList<>(billIdSet);
		// 数据size
		int size = billIdSet.size();
		// 本次分段次数
		int cycleNum = (int) Math.ceil(size / (double) SPLIT_NUMS);
		// 本次最后分段长度(剩余量)
		int remainNum = size % SPLIT_NUMS;

		// Slices are subList views of billIdList. Example: 2500 ids give cycleNum 3 and remainNum
		// 500, so the slices are [0,1000), [1000,2000) and [2000,2500). 2000 ids give two full
		// slices because remainNum is 0, and an empty set gives no slices.
		int endIndex = 0;// 结束位置
		for (int i = 0; i < cycleNum; i++) {
			int startIndex = endIndex;// 起始位置
			// 最后一段并且有剩余量，则结束位置等于起始位置加上剩余量，其他情况都是加上一个完整段
			if (i == cycleNum - 1 && remainNum != 0) {
				endIndex += remainNum;
			} else {
				endIndex += SPLIT_NUMS;
			}

			List<Long> subList = billIdList.subList(startIndex, endIndex);
			splitIdList.add(subList);
		}
		return splitIdList;
	}

	/**
	 * 获取参数值
	 */
	private static Map<String, Object> getParamValue(DynamicObject bill, Map<String, String> fieldMap) {
		// A null or empty mapping yields an empty map. Reference values are replaced by their id,
		// and a bd_materialinventoryinfo reference is first replaced by its masterid object.
		if (fieldMap == null || fieldMap.size() == 0) {
			return new HashMap<String, Object>(1);
		}
		Map<String, Object> paramValMap = new HashMap<String, Object>(fieldMap.size());
		for (Entry<String, String> fieldMapEntry : fieldMap.entrySet()) {
			String calFieldKey = fieldMapEntry.getKey();
			String invFieldKey = fieldMapEntry.getValue();
			Object value = bill.get(invFieldKey);

			if (value instanceof DynamicObject) {
				DynamicObject dynaobject = (DynamicObject) value;
				if ("bd_materialinventoryinfo".equals(dynaobject.getDataEntityType().getName())) {
					dynaobject = dynaobject.getDynamicObject("masterid");
				}
				value = dynaobject.getLong("id");
			}
			paramValMap.put(calFieldKey, value);
		}
		return paramValMap;
	}

	/**
	 * 获取字段标识最后一个'.'后的字符串，例如：billentry.qty 取 qty
	 */
	public static String getSplitFieldKey(String fieldKey) {
		// A key made only of dots splits into an empty array and is returned unchanged, and a key
		// without dots comes back as is.
		String[] fieldKeySplits = fieldKey.split("\\.");
		if (fieldKeySplits.length == 0) {
			return fieldKey;
		}
		return fieldKeySplits[fieldKeySplits.length - 1];
	}

}
