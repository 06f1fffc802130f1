/*
 * Wraps a data-model record and answers per-source-bill questions about field mappings, filters,
 * query selectors and formula expressions. init indexes the "entryentityds" rows by source bill
 * number, and each lookup reads that row's billfieldmap.colsmap. Each entity number passed in must
 * be one indexed by init, or the lookup dereferences null. Three maps memoise the mapping and
 * formula results per bill; the other methods recompute on each call. Selectors alias formula
 * variables as "<variable>_XX", which is the form BillFormulaValueTransFunc strips back into
 * formula parameters.
 */
package kd.scmc.im.business.balanceinv.pojo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.formula.FormulaEngine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 数据模型
 */
@SuppressWarnings("unchecked")
public class AbstractModel {

	/**
	 * Keyed by the number of each row's srcbillds bill; a repeated number keeps the later row.
	 */
	private Map<String, DynamicObject> dataSourceMap;
	/**
	 * Per bill, target field to source field; filled lazily by getTarget2SourceFieldMap.
	 */
	private Map<String, Map<String, String>> target2SourceMatchMap;
	/**
	 * Per bill, source field to target field; filled lazily by getSource2TargetFieldMap.
	 */
	private Map<String, Map<String, String>> source2TargetMatchMap;
	/**
	 * Per bill, target field to formula expression; filled lazily by getTargetExpressionMap.
	 */
	private Map<String, Map<String, String>> targetFormulaMaps;

	public AbstractModel(DynamicObject dataModel) {
		dataSourceMap = new HashMap<>();
		target2SourceMatchMap = new HashMap<>();
		source2TargetMatchMap = new HashMap<>();
		targetFormulaMaps = new HashMap<>();
		init(dataModel);
	}

	private void init(DynamicObject dataModel) {
		DynamicObjectCollection dataSourceEntries = dataModel.getDynamicObjectCollection("entryentityds");
		for (DynamicObject dataSourceEntry : dataSourceEntries) {
			String entityNumber = dataSourceEntry.getDynamicObject("srcbillds").getString("number");
			dataSourceMap.put(entityNumber, dataSourceEntry);
		}
	}

	/**
	 * 获取数据源列之间的匹配关系 key:目标列字段访问标识 value:源列字段访问标识
	 */
	public Map<String, String> getTarget2SourceFieldMap(String entityNumber) {
		// Later calls return the same cached map instance, so changes made by a caller are seen by
		// everyone.
		if (target2SourceMatchMap.containsKey(entityNumber)) {
			return target2SourceMatchMap.get(entityNumber);
		}
		DynamicObject dataSource = dataSourceMap.get(entityNumber);
		DynamicObject billFieldMap = dataSource.getDynamicObject("billfieldmap");
		DynamicObjectCollection matchFieldCol = billFieldMap.getDynamicObjectCollection("colsmap");
		Map<String, String> target2SourceFieldMap = new HashMap<>();
		for (DynamicObject matchField : matchFieldCol) {
			String sourceFiled = matchField.getString("sourcebillcol");
			String targetFiled = matchField.getString("targetobjcol");
			// Rows without a target are skipped. If two rows share a target, the later source
			// wins, and a target with no source maps to an empty or null source.
			if (StringUtils.isEmpty(targetFiled)) {
				continue;
			}
			target2SourceFieldMap.put(targetFiled, sourceFiled);
		}
		target2SourceMatchMap.put(entityNumber, target2SourceFieldMap);
		return target2SourceFieldMap;
	}

	public Set<String> getTargetFields(String entityNum) {
		Set<String> fieldSet = new HashSet<>();
		DynamicObject dataSource = dataSourceMap.get(entityNum);
		DynamicObject billFieldMap = dataSource.getDynamicObject("billfieldmap");
		DynamicObjectCollection matchFieldCol = billFieldMap.getDynamicObjectCollection("colsmap");
		for (DynamicObject matchField : matchFieldCol) {
			// Unlike the map builders, no row is skipped here, so an empty or null target can end
			// up in the set.
			fieldSet.add(matchField.getString("targetobjcol"));
		}
		return fieldSet;
	}

	/**
	 * 获取数据源列之间的匹配关系 key:源列字段访问标识 value:目标列字段访问标识
	 */
	public Map<String, String> getSource2TargetFieldMap(String entityNumber) {
		if (source2TargetMatchMap.containsKey(entityNumber)) {
			return source2TargetMatchMap.get(entityNumber);
		}
		DynamicObject dataSource = dataSourceMap.get(entityNumber);
		DynamicObject billFieldMap = dataSource.getDynamicObject("billfieldmap");
		DynamicObjectCollection matchFieldCol = billFieldMap.getDynamicObjectCollection("colsmap");
		Map<String, String> source2TargetFieldMap = new HashMap<>();
		for (DynamicObject matchField : matchFieldCol) {
			String sourceFiled = matchField.getString("sourcebillcol");
			String targetFiled = matchField.getString("targetobjcol");
			// Rows without a source are skipped, and a repeated source keeps the later target.
			if (StringUtils.isEmpty(sourceFiled)) {
				continue;
			}
			source2TargetFieldMap.put(sourceFiled, targetFiled);
		}
		source2TargetMatchMap.put(entityNumber, source2TargetFieldMap);
		return source2TargetFieldMap;
	}

	/**
	 * 获取数据源的过滤条件
	 * 
	 * @param entityNumber 单据类型
	 * @return 过滤条件
	 */
	public QFilter getDataSourceFilter(String entityNumber) {
		DynamicObject dataSource = dataSourceMap.get(entityNumber);
		String filterJson = dataSource.getString("filtervalueds");
		if (StringUtils.isEmpty(filterJson)) {
			// A null result means the data source has no filter, so callers must accept null.
			return null;
		}
		FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
		// 得到业务实体类型
		MainEntityType dataEntityType = (MainEntityType) MetadataServiceHelper.getDataEntityType(entityNumber);
		// 创建FilterBuilder，并构建BFilter
		FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition);
		// 构建BFilter条件
		filterBuilder.buildFilter();
		// The saved filter JSON is resolved against the bill's entity metadata before being turned
		// into a QFilter.
		return filterBuilder.getQFilter();
	}

	/**
	 * 获取匹配数据选择字段Selector
	 * 
	 * @param entityNumber 单据编码
	 * @return Selector
	 */
	public String getMatchSelector(String entityNumber) {
		DynamicObject dataSource = dataSourceMap.get(entityNumber);
		DynamicObject billFieldMap = dataSource.getDynamicObject("billfieldmap");
		DynamicObjectCollection colsMap = billFieldMap.getDynamicObjectCollection("colsmap");
		// For example, source "qty" to target "entryentity.qty", an empty source to
		// "entryentity.lot", and a formula "a+b" on bill X give: "qty as entryentity.qty,'' as
		// entryentity.lot,a as a_XX,b as b_XX,'' as entryentity.flexmetricid,'X' as
		// entryentity.billentity".
		StringBuilder selectorBuilder = new StringBuilder();
		Set<String> targetFieldSet = new HashSet<>(colsMap.size());
		for (DynamicObject colMap : colsMap) {
			String targetField = colMap.getString("targetobjcol");
			String sourceField = colMap.getString("sourcebillcol");
			if (StringUtils.isEmpty(targetField)) {
				continue;
			}
			targetFieldSet.add(targetField);
			if (StringUtils.isEmpty(sourceField)) {
				// A target without a source still gets a column, filled with an empty string
				// literal.
				sourceField = "''";
			}
			if (selectorBuilder.length() > 0) {
				selectorBuilder.append(",");
			}
			selectorBuilder.append(sourceField).append(" as ").append(targetField);
		}
		Map<String, String> targetExpressionMap = getTargetExpressionMap(entityNumber);
		// The set removes variables shared by several formulas, but it leaves their order
		// unspecified.
		Set<String> formulaSelector = new HashSet<>();
		for (String expression : targetExpressionMap.values()) {
			String[] variables = FormulaEngine.extractVariables(expression);
			for (String variable : variables) {
				formulaSelector.add(variable + " as " + variable + "_XX");
			}
		}
		if (!formulaSelector.isEmpty()) {
			if (selectorBuilder.length() > 0) {
				selectorBuilder.append(",");
			}
			selectorBuilder.append(String.join(",", formulaSelector));
		}
		// This adds the flex metric column whenever the mapping does not supply it, so every
		// bill's rows have it.
		if (!targetFieldSet.contains("entryentity.flexmetricid")) {
			selectorBuilder.append(",''").append(" as ").append("entryentity.flexmetricid");
		}
		if (selectorBuilder.length() > 0) {
			selectorBuilder.append(",");
		}
		// The bill number is selected as a constant so that each row records which bill it came
		// from.
		selectorBuilder.append("'").append(entityNumber).append("'").append(" as ").append("entryentity.billentity");
		return selectorBuilder.toString();
	}

	/**
	 * 获取计算指标的公式
	 */
	public Map<String, String> getTargetExpressionMap(String entityNum) {
		if (targetFormulaMaps.get(entityNum) != null) {
			return targetFormulaMaps.get(entityNum);
		}
		DynamicObject dataSource = dataSourceMap.get(entityNum);
		DynamicObject billFieldMap = dataSource.getDynamicObject("billfieldmap");
		DynamicObjectCollection colsMap = billFieldMap.getDynamicObjectCollection("colsmap");
		Map<String, String> targetExpressionMap = new HashMap<>();
		for (DynamicObject colMap : colsMap) {
			String targetField = colMap.getString("targetobjcol");
			String formula = colMap.getString("formula_tag");
			// Only rows that have a formula and whose selectvalue is the string "1" contribute.
			// formula_tag holds a serialized CRCondition, and only its expression is kept.
			if (StringUtils.isEmpty(formula) || !colMap.get("selectvalue").equals("1")) {
				continue;
			}
			CRCondition crCondition = SerializationUtils.fromJsonString(formula, CRCondition.class);
			targetExpressionMap.put(targetField, crCondition.getExpression());
		}
		// Empty results are cached too, so colsmap is read once per bill.
		targetFormulaMaps.put(entityNum, targetExpressionMap);
		return targetFormulaMaps.get(entityNum);
	}

	/**
	 * 获取来源单据需要查询的字段，可能包含字段、表达式
	 * 
	 * @param entityNum 单据编码
	 * @param field     目标映射字段
	 * @return 查询字段
	 */
	public String getFieldSelector(String entityNum, String field) {
		StringBuilder selector = new StringBuilder();
		// An unmapped or empty source becomes the literal null. For example, "entryentity.qty"
		// with no source gives "null as entryentity.qty".
		String entryIdField = getTarget2SourceFieldMap(entityNum).get(field);
		if (StringUtils.isEmpty(entryIdField)) {
			entryIdField = "null";
		}
		selector.append(entryIdField).append(" as ").append(field);
		String entryIdExpression = getTargetExpressionMap(entityNum).get(field);
		if (!StringUtils.isEmpty(entryIdExpression)) {
			// Each variable is appended once per occurrence returned; nothing deduplicates them,
			// unlike getMatchSelector. For example, "a*2" adds ",a as a_XX".
			String[] variables = FormulaEngine.extractVariables(entryIdExpression);
			for (String variable : variables) {
				selector.append(",");
				selector.append(variable).append(" as ").append(variable).append("_XX");
			}
		}
		return selector.toString();
	}

	public DynamicObject getBillFiledMap(String entityNumber) {
		DynamicObject dataSource = dataSourceMap.get(entityNumber);
		// The billfieldmap object is returned without a copy, so changes affect later lookups.
		DynamicObject billFieldMap = dataSource.getDynamicObject("billfieldmap");
		return billFieldMap;
	}

	public Map<String, DynamicObject> getDataSourceMap() {
		// The internal map is returned without a copy, so changes alter the bill index used by
		// every lookup.
		return dataSourceMap;
	}

	public Map<String, Map<String, String>> getTarget2SourceMatchMap() {
		// This is the live cache; an entry put here is returned by getTarget2SourceFieldMap
		// instead of being rebuilt.
		return target2SourceMatchMap;
	}

	public Map<String, Map<String, String>> getSource2TargetMatchMap() {
		// This is the live cache behind getSource2TargetFieldMap, with the same sharing.
		return source2TargetMatchMap;
	}

}
