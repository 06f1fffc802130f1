/*
 * Prepares template-imported inventory bills before the batch save done by BatchImportPlugin. save
 * first runs cacheBaseData, which drops bills whose inventory org is blank or unknown and fills
 * materialDymOrgMap with enabled inventory info per org. It then runs beforeImportBill, which
 * calls handleRowData once per remaining bill to set head defaults, resolve entry materials
 * against that cache and call the initBill2Qty hook. Bills failing either step are logged as
 * failed and removed from the list, so super.save sees only the rest. Subclasses supply their org
 * field through getInvOrgKey and quantities through initBill2Qty, and must call
 * cacheBizOperatorData before update4BizOperator.
 */
package kd.scmc.im.opplugin.tpl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 库存单据模板引入插件：保存前按库存组织批量缓存物料库存信息（cacheBaseData），再逐张单据补单据头
 * （单据状态、单据来源）、校验并回填分录物料（handleRowData）、初始化分录的执行数量（initBill2Qty）。
 * 业务员和业务组由各单据按自己的字段调用 cacheBizOperatorData 与 update4BizOperator 匹配。
 * 未通过的单据记日志后从本批移出，不再保存。
 */
public class BillTplImportOp extends BatchImportPlugin {

	/** 库存组织编码 - (物料编码 - 物料库存信息) */
	protected Map<String, Map<String, DynamicObject>> materialDymOrgMap = new HashMap<>(16);

	/** 库存组织编码 - 该组织可用物料库存信息的过滤条件；查不到的组织不放入 */
	private Map<String, QFilter> orgBaseFilter = new HashMap<>(16);

	/** 业务员编码，或 业务员编码_业务组编码 - (业务员分录 id - 业务组 id) */
	private Map<String, Map<Object, Object>> bizOperatorMap = new HashMap<>(16);

	@Override
	protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
		// Must run before beforeImportBill, because handleRowData resolves materials only from the
		// map filled here.
		cacheBaseData(rowdatas, logger);
		beforeImportBill(rowdatas, logger);
		// Both steps drop failing bills; with none left there is nothing to save.
		if (rowdatas.isEmpty()) {
			return null;
		}
		return super.save(rowdatas, logger);
	}

	/**
	 * 批量缓存基础资料：各库存组织下引入到的物料的库存信息。没有库存组织或库存组织不存在的单据记日志后移出。
	 */
	@SuppressWarnings("unchecked")
	protected void cacheBaseData(List<ImportBillData> rowdatas, ImportLogger logger) {
		// Collects, per org number, the material numbers not yet cached, so a repeated call on the
		// same plugin instance loads only new numbers.
		Map<String, Set<Object>> materialNumsMap = new HashMap<>(16);
		Iterator<ImportBillData> iterator = rowdatas.iterator();
		while (iterator.hasNext()) {
			ImportBillData rowdata = iterator.next();
			JSONObject data = rowdata.getData();
			int index = rowdata.getStartIndex();
			String billno = (String) data.get("billno");
			// The org is read from the field named by getInvOrgKey, through its number property.
			Map<String, Object> orgMap = (Map<String, Object>) data.get(getInvOrgKey());
			String orgNum = orgMap == null ? null : (String) orgMap.get("number");
			if (StringUtils.isBlank(orgNum)) {
				logger.log(index, String.format(ResManager.loadKDString("单据:%s库存组织为空", "BillTplImportOp_0", "scmc-im-opplugin"), billno))
						.fail();
				// Removal goes through the iterator so the list can shrink during the loop.
				iterator.remove();
				continue;
			}
			// Each org number is resolved once per plugin instance; an unknown number is never
			// stored, so every bill using it is looked up again and fails again.
			if (!orgBaseFilter.containsKey(orgNum)) {
				DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number",
						new QFilter[] { new QFilter("number", "=", orgNum) });
				if (org == null) {
					logger.log(index, String.format(ResManager.loadKDString("单据:%s库存组织不存在", "BillTplImportOp_9", "scmc-im-opplugin"), billno))
							.fail();
					iterator.remove();
					continue;
				}
				// Keeps the org's filter for inventory info usable in that org, to be combined
				// into the batch query below.
				orgBaseFilter.put(orgNum, BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", (Long) org.getPkValue()));
			}
			List<Map<String, Object>> listData = (List<Map<String, Object>>) data.get("billentry");
			// A bill without entries stays in the batch but adds no material numbers.
			if (listData == null) {
				continue;
			}
			Map<String, DynamicObject> materialCacheMap = materialDymOrgMap.get(orgNum);
			for (Map<String, Object> row : listData) {
				Map<String, Object> material = (Map<String, Object>) row.get("material");
				if (material == null) {
					continue;
				}
				String materialNum = (String) material.get("number");
				// Numbers already cached for the org are not loaded again.
				if (materialCacheMap != null && materialCacheMap.containsKey(materialNum)) {
					continue;
				}
				// The set removes repeated numbers across all bills of the same org.
				materialNumsMap.computeIfAbsent(orgNum, k -> new HashSet<>(16)).add(materialNum);
			}
		}
		QFilter materialEnableF = new QFilter("enable", "=", true);
		for (Entry<String, Set<Object>> next : materialNumsMap.entrySet()) {
			String orgNum = next.getKey();
			// Inventory info is keyed by the master material, so numbers are turned into master ids first.
			Map<Object, DynamicObject> materials = BusinessDataServiceHelper.loadFromCache("bd_material", "id",
					new QFilter("number", "in", next.getValue()).toArray());
			// Numbers not found in bd_material drop out here, and the result keeps only enabled
			// records usable in this org.
			QFilter materialInfoF = new QFilter("masterid", "in", materials.keySet()).and(orgBaseFilter.get(orgNum)).and(materialEnableF);
			Map<Object, DynamicObject> materialDymLoad = BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo",
					"id,masterid", materialInfoF.toArray());
			// An org whose materials all failed keeps an empty map, so its bills fail in handleRowData.
			Map<String, DynamicObject> materialDymMap = materialDymOrgMap.computeIfAbsent(orgNum, k -> new HashMap<>(16));
			for (DynamicObject materialDym : materialDymLoad.values()) {
				// Keyed by the master material number, which is the number a row carries in its
				// material field.
				materialDymMap.put(materialDym.getString("masterid.number"), materialDym);
			}
		}
	}

	/** 逐张单据预处理，未通过的单据从本批移出。 */
	protected void beforeImportBill(List<ImportBillData> rowdatas, ImportLogger logger) {
		// handleRowData advances the iterator itself, so each call consumes exactly one bill.
		Iterator<ImportBillData> iterator = rowdatas.iterator();
		while (iterator.hasNext()) {
			handleRowData(logger, iterator);
		}
	}

	/**
	 * 处理一张单据（取 iterator 的下一张）：补单据头；分录物料须是该库存组织下可用的物料，回填物料库存信息 id 和物料主档；
	 * 辅助属性的值不超过 255 个字符；最后初始化分录数量。不通过时记日志并移出该单据。
	 */
	@SuppressWarnings("unchecked")
	protected void handleRowData(ImportLogger logger, Iterator<ImportBillData> iterator) {
		// The one bill this call handles; every path below either keeps it or removes it through
		// the same iterator.
		ImportBillData rowdata = iterator.next();
		int index = rowdata.getStartIndex();
		JSONObject data = rowdata.getData();
		// Head defaults are set for every bill taken here, including bills without entries.
		initHeadData(data);
		String billno = (String) data.get("billno");
		List<Map<String, Object>> listData = (List<Map<String, Object>>) data.get("billentry");
		// A bill without entries returns before initBill2Qty, so the hook never sees it.
		if (listData == null) {
			return;
		}
		Map<String, Object> orgMap = (Map<String, Object>) data.get(getInvOrgKey());
		String orgNum = orgMap == null ? null : (String) orgMap.get("number");
		// No lookup was made for this org (its subclass cached no materials): the rows pass unchanged.
		Map<String, DynamicObject> materialDymMap = orgNum == null ? null : materialDymOrgMap.get(orgNum);
		if (materialDymMap != null) {
			// The org was queried but no enabled inventory info matched any of its numbers, so the
			// whole bill fails.
			if (materialDymMap.isEmpty()) {
				logger.log(index, String.format(ResManager.loadKDString("单据:%s对应组织下导入物料不存在或为不用状态",
						"BillTplImportOp_12", "scmc-im-opplugin"), billno)).fail();
				iterator.remove();
				return;
			}
			for (Map<String, Object> row : listData) {
				// The first failing row removes the bill and stops; rows before it already carry
				// resolved ids.
				if (!handleMaterial(logger, index, billno, row, materialDymMap)) {
					iterator.remove();
					return;
				}
			}
		}
		// Runs only after all materials are resolved, so overrides can rely on the material ids.
		initBill2Qty(data, listData, logger);
		data.put("billentry", listData);
	}

	/**
	 * Returns false to make the caller remove the bill; a row without material passes untouched.
	 */
	@SuppressWarnings("unchecked")
	private boolean handleMaterial(ImportLogger logger, int index, String billno, Map<String, Object> row,
			Map<String, DynamicObject> materialDymMap) {
		Map<String, Object> material = (Map<String, Object>) row.get("material");
		if (material == null) {
			return true;
		}
		String materialNum = (String) material.get("number");
		DynamicObject materialDym = materialDymMap.get(materialNum);
		// A number missing from the cache was not found, not enabled, or not usable in this org.
		if (materialDym == null) {
			logger.log(index, String.format(ResManager.loadKDString("单据:%1s编码为:%2s的物料不存在", "BillTplImportOp_13",
					"scmc-im-opplugin"), billno, materialNum)).fail();
			return false;
		}
		Object auxpty = row.get("auxpty");
		if (auxpty instanceof Map) {
			for (Entry<String, Object> aux : ((Map<String, Object>) auxpty).entrySet()) {
				Object value = aux.getValue();
				// Only String values are measured; the limit is 255 chars as counted by
				// String.length.
				if (value instanceof String && ((String) value).length() > 255) {
					logger.log(index, String.format(ResManager.loadKDString("单据:%1s辅助属性%2s值不能超过255个字符",
							"BillTplImportOp_14", "scmc-im-opplugin"), billno, aux.getKey())).fail();
					return false;
				}
			}
		}
		// The row keeps the inventory info id as its material; the master goes into materialmasterid.
		material.put("id", materialDym.getPkValue());
		DynamicObject master = materialDym.getDynamicObject("masterid");
		// Without a master record, materialmasterid is left unset.
		if (master != null) {
			row.put("materialmasterid", master.getPkValue());
		}
		return true;
	}

	/** 初始化单据头：单据状态为暂存，单据来源为引入。 */
	protected void initHeadData(JSONObject data) {
		data.put("billstatus", "A");
		data.put("billcretype", "1");
	}

	/**
	 * 初始化分录的执行数量。模板本身没有执行数量，由各单据按自己的执行数量字段覆盖。
	 */
	protected void initBill2Qty(Map<String, Object> data, List<Map<String, Object>> listData, ImportLogger logger) {
	}

	/** 引入值转数量：空值为 0。 */
	protected BigDecimal convert2BigDecimal(Object value) {
		// Null and blank text become zero; for example "  12.50 " becomes 12.50. Other objects go
		// through toString, and text that is not a number makes the BigDecimal constructor throw.
		if (value == null) {
			return BigDecimal.ZERO;
		}
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		String text = value.toString().trim();
		return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
	}

	/**
	 * 缓存业务员维度数据：收集各单据业务员字段和业务组字段的编码（按 importprop 指定的属性，默认 number）、
	 * 以及库存组织，按查到的每个组织可用的业务组缓存。
	 */
	@SuppressWarnings("unchecked")
	protected void cacheBizOperatorData(List<ImportBillData> rowdatas, String[] operatorKeys, String[] operatorGroupKeys) {
		// The three sets merge values from all bills, so each operator, group and org number is
		// queried once.
		Set<Object> bizOperatorNums = new HashSet<>(16);
		Set<Object> bizOperaGrpNumbers = new HashSet<>(16);
		Set<Object> orgNumbers = new HashSet<>(16);
		for (ImportBillData rowdata : rowdatas) {
			JSONObject data = rowdata.getData();
			for (String key : operatorKeys) {
				addImportValue(bizOperatorNums, (Map<String, Object>) data.get(key));
			}
			for (String key : operatorGroupKeys) {
				addImportValue(bizOperaGrpNumbers, (Map<String, Object>) data.get(key));
			}
			addImportValue(orgNumbers, (Map<String, Object>) data.get(getInvOrgKey()));
		}
		// Unknown org numbers are simply missing from the result.
		Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache("bos_org", "id",
				new QFilter("number", "in", orgNumbers).toArray());
		for (DynamicObject org : orgs.values()) {
			// Every org writes into the same bizOperatorMap, so a key found in a later org
			// replaces the value from an earlier one.
			cache4BizOperator(bizOperatorNums, bizOperaGrpNumbers, org.getLong("id"));
		}
	}

	private static void addImportValue(Set<Object> values, Map<String, Object> ref) {
		// The value is read from the property named by importprop, or number when it is absent; a
		// null reference or a null value adds nothing.
		if (ref != null && ref.get((String) ref.getOrDefault("importprop", "number")) != null) {
			values.add(ref.get((String) ref.getOrDefault("importprop", "number")));
		}
	}

	/**
	 * 缓存业务组下的业务员：键为 业务员编码_业务组编码，以及单独的业务员编码（同一业务员在多个组时取最后读到的组）；
	 * 失效的业务员不缓存。
	 */
	protected void cache4BizOperator(Set<Object> bizOperatorNums, Set<Object> bizOperaGrpNumbers, Long orgId) {
		// With no operator numbers nothing is cached, and every bill with an operator later fails
		// matching.
		if (bizOperatorNums.isEmpty()) {
			return;
		}
		QFilter operFilter = new QFilter("entryentity.operatornumber", "in", bizOperatorNums);
		if (!bizOperaGrpNumbers.isEmpty()) {
			// Group numbers narrow the query only when at least one group was imported.
			operFilter = operFilter.and("number", "in", bizOperaGrpNumbers);
		}
		QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgId);
		Map<Object, DynamicObject> bizOperatorGrps = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",
				"id,number,createorg,entryentity.id,entryentity.operatornumber,entryentity.invalid",
				new QFilter[] { operFilter, qFilter });
		for (DynamicObject bizOperatorGrp : bizOperatorGrps.values()) {
			String grpNum = bizOperatorGrp.getString("number");
			DynamicObjectCollection entryentity = bizOperatorGrp.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entryentity) {
				// Invalid entries are not cached, so an invalid operator cannot match.
				if (entry.getBoolean("invalid")) {
					continue;
				}
				String operatorNum = entry.getString("operatornumber");
				Map<Object, Object> pkValueMap = new HashMap<>(1);
				pkValueMap.put(entry.getPkValue(), bizOperatorGrp.getPkValue());
				// For example, operator E1 in groups G1 and G2 yields keys E1_G1 and E1_G2, while
				// E1 alone points to whichever group was read last.
				bizOperatorMap.put(operatorNum + "_" + grpNum, pkValueMap);
				bizOperatorMap.put(operatorNum, pkValueMap);
			}
		}
	}

	/**
	 * 按业务员（及业务组）编码回填 id：有业务组时按 业务员_业务组 匹配，否则只按业务员匹配并带出其业务组；
	 * 匹配不到的单据记日志后移出；没有业务员的单据去掉业务组。
	 */
	@SuppressWarnings("unchecked")
	protected void update4BizOperator(List<ImportBillData> rowdatas, String bizoperator, String bizoperatorgroup,
			ImportLogger logger, String operatorName, String operatorGroupName) {
		// Depends on bizOperatorMap, which only cache4BizOperator fills.
		Iterator<ImportBillData> rowIterator = rowdatas.iterator();
		while (rowIterator.hasNext()) {
			ImportBillData rowdata = rowIterator.next();
			JSONObject data = rowdata.getData();
			Map<String, Object> bizOperator = (Map<String, Object>) data.get(bizoperator);
			if (bizOperator == null || bizOperator.get((String) bizOperator.getOrDefault("importprop", "number")) == null) {
				// A group is never imported without its operator.
				data.remove(bizoperatorgroup);
				continue;
			}
			String key = (String) bizOperator.get((String) bizOperator.getOrDefault("importprop", "number"));
			Map<String, Object> bizOpergrp = (Map<String, Object>) data.get(bizoperatorgroup);
			// An empty map stands for "no group imported", which later lets the matched group be
			// filled in.
			bizOpergrp = bizOpergrp == null ? new HashMap<>(1) : bizOpergrp;
			String bizOperGrpNum = (String) bizOpergrp.get((String) bizOpergrp.getOrDefault("importprop", "number"));
			// With an imported group the lookup key becomes operator_group, so the operator must
			// belong to that group.
			if (bizOperGrpNum != null) {
				key += "_" + bizOperGrpNum;
			}
			Map<Object, Object> pkValueMap = bizOperatorMap.get(key);
			if (pkValueMap == null || pkValueMap.isEmpty()) {
				logger.log(rowdata.getStartIndex(), String.format(ResManager.loadKDString("单据:%1s%2s和%3s不匹配",
						"BillTplImportOp_15", "scmc-im-opplugin"), data.get("billno"), operatorName, operatorGroupName)).fail();
				rowIterator.remove();
				continue;
			}
			// Each cached map holds exactly one pair, group entry pk to group pk, as built in
			// cache4BizOperator.
			Entry<Object, Object> next = pkValueMap.entrySet().iterator().next();
			// The operator's id becomes the pk of the matched group entry.
			bizOperator.put("id", next.getKey());
			// The group id is filled only when the bill had no group; an imported group keeps its
			// own values and gets no id here.
			if (bizOpergrp.isEmpty()) {
				bizOpergrp.put("id", next.getValue());
				// The map must be put back because a fresh map is not yet part of the bill data.
				data.put(bizoperatorgroup, bizOpergrp);
			}
		}
	}

	/** 库存组织字段 */
	protected String getInvOrgKey() {
		// Default org field used by cacheBaseData, handleRowData and cacheBizOperatorData;
		// subclasses whose org field has another name override it.
		return "org";
	}
}
