/*
 * Normalises imported transformation bills in place, covering each entry and its "afterentity"
 * sub-entries, and collects error messages as it goes. All the work happens in the constructor. It
 * first makes one pass over every bill to cache measure units, the allowed unit list per material,
 * enabled auxiliary property values and known flex fields. It then walks each entry and its
 * sub-entries, applying the same unit and quantity, auxiliary unit, auxiliary property and lot
 * checks, using field names ending in "1" for sub-entries. The check methods read those caches, so
 * they only work after that caching step; callers read the problems found through getErrorMsg.
 */
package kd.scmc.im.validator.improt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.im.business.helper.AuxQtyAndUnitHelper;
import kd.scmc.im.enums.PrecisionAccountEnum;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

/**
 * 变形单导入
 * 
 */
public class TransFormImportHandle {
	/**
	 * Messages gathered by all checks; a failing row adds a message and processing simply moves on
	 * to the next row.
	 */
	private List<String> errorMsg = new ArrayList();
	/**
	 * Material master id to the enabled auxiliary property value ids loaded for it in
	 * cache2Auxpty.
	 */
	private Map<Long, List<String>> materialAux = new HashMap<>();
	/**
	 * Numbers of bd_auxproperty records whose flex field occurs as a key in some imported auxpty
	 * JSON.
	 */
	private List<String> flexFieldlist = new ArrayList<>();
	/**
	 * Material master id to the unit ids allowed for it; stays null until cache2Auxpty runs.
	 */
	private Map<Long, List<Long>> unitlist = null;
	/**
	 * Measure units keyed by primary key, covering inventory, auxiliary and allowed units of the
	 * imported materials.
	 */
	private Map<Object, DynamicObject> unitsMap = null;
	/**
	 * Key "masterId_unitId_baseUnitId" to a one-entry map of numerator to denominator, reused
	 * across all rows of the import.
	 */
	private Map<String,Map<Integer,Integer>> unitRateConv = new HashMap<String,Map<Integer, Integer>>();

	/**
	 * The passed bills are changed in place, and any errors found are kept for getErrorMsg.
	 */
	public TransFormImportHandle(List<DynamicObject> datas) {
		initData(datas);
	}

	/**
	 * 初始化
	 * 
	 * @param datas
	 */
	private void initData(List<DynamicObject> datas) {
		beforeHandleBills(datas);
		// Taken from the first bill and then kept, so every bill in the list is treated as that
		// form type.
		String formId = null;
		for (DynamicObject data : datas) {
			// 获取表单标识
			if (StringUtils.isBlank(formId)) {
				formId = data.getDataEntityType().getName();
			}
			// 获取金额精度,转拆机制用到
			DynamicObject currency = null;
			// The currency is only read for assembly and disassembly bills; for other forms no
			// processing fee is rounded.
			if ("im_disassemblebill".equals(formId) || "im_assembbill".equals(formId)) {
				currency = data.getDynamicObject("currency");
			}
			DynamicObjectCollection enrtyList = data.getDynamicObjectCollection("billentry");
			for (DynamicObject entry : enrtyList) {
				// Read before handleEntry rounds it, so the usage rate below divides by the entry
				// quantity as imported.
				BigDecimal qty = entry.getBigDecimal("qty");
				// Assembly bills carry the processing fee on the entry and disassembly bills on
				// the sub-entry. A missing fee becomes zero and is rounded half up to the
				// currency's amount precision, e.g. 12.345 with precision 2 gives 12.35.
				if ("im_assembbill".equals(formId) && currency != null) {
					BigDecimal processingFee = entry.getBigDecimal("processingfee");
					processingFee = processingFee == null ? BigDecimal.ZERO : processingFee;
					processingFee = processingFee.setScale(currency.getInt("amtprecision"), BigDecimal.ROUND_HALF_UP);
					entry.set("processingfee", processingFee);
				}

				handleEntry(entry);
				DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("afterentity");
				for (DynamicObject subEntry : subEntrys) {
					if ("im_disassemblebill".equals(formId) && currency != null) {
						BigDecimal processingFee = subEntry.getBigDecimal("processingfee");
						processingFee = processingFee == null ? BigDecimal.ZERO : processingFee;
						processingFee = processingFee.setScale(currency.getInt("amtprecision"), BigDecimal.ROUND_HALF_UP);
						subEntry.set("processingfee", processingFee);
					}

					if ("im_disassemblebill".equals(formId) || "im_assembbill".equals(formId)) {
						BigDecimal subQty = subEntry.getBigDecimal("qty1");
						subQty = subQty == null ? BigDecimal.ZERO : subQty;
						// Usage rate is sub-entry qty divided by entry qty at 10 decimals, e.g.
						// qty1 1 and qty 4 give 0.2500000000. With a null or zero entry qty the
						// rate is left as imported.
						if (qty != null && qty.compareTo(BigDecimal.ZERO) != 0) {
							subEntry.set("usagerate", subQty.divide(qty, 10, BigDecimal.ROUND_HALF_UP));
						}
					}
					handleSubEntry(subEntry);
				}

			}
		}
		// Empty hook for subclasses, run once after every bill is processed.
		afterHandleBills(datas);
	}

	/**
	 * 子分录处理
	 * 
	 * @param subEntry
	 */
	private void handleSubEntry(DynamicObject subEntry) {
		// 单位设置
		check2UnitAndQty(subEntry, true);
		// 辅单位设置
		checkByUnit2nd(subEntry, true);
		// 辅助属性
		check4auxpty(subEntry, true);
		// 批号
		check4Lot(subEntry, true);

	}

	/**
	 * 处理单据的每条记录之前，调用此方法
	 * 
	 * @param datas
	 */
	protected void beforeHandleBills(List<DynamicObject> datas) {
		// 缓存物料对应的辅助属性
		cache2Auxpty(datas);
	}

	/**
	 * 处理 每条记录
	 * 
	 * @param entry
	 */
	protected void handleEntry(DynamicObject entry) {
		// 单位设置
		check2UnitAndQty(entry, false);
		// 辅单位设置
		checkByUnit2nd(entry, false);
		// 辅助属性
		check4auxpty(entry, false);
		// 批号
		check4Lot(entry, false);

	}

	/**
	 * 处理单据的每条记录后，调用此方法
	 * 
	 * @param datas
	 */
	protected void afterHandleBills(List<DynamicObject> datas) {

	}

	/**
	 * 缓存物料对应辅助属性
	 * 
	 * @param datas
	 */
	private void cache2Auxpty(List<DynamicObject> datas) {

		// Reused for each loaded record; it is reset to the material's existing list or a new one.
		List<String> auxList = null;
		Set<Long> masterIdSet = new HashSet();
		Set<String> keySet = new HashSet<>();
		// 物料主键
		List<Long> materialIds = new ArrayList<>();
		Set<Long> invUnitIds = new HashSet<>(16);
		for (DynamicObject data : datas) {
			DynamicObjectCollection enrtyList = data.getDynamicObjectCollection("billentry");
			for (DynamicObject entry : enrtyList) {
				DynamicObject materialDym = entry.getDynamicObject("material");
				if (materialDym == null) {
					continue;
				}
				DynamicObject material = materialDym.getDynamicObject("masterid");
				if (material == null) {
					continue;
				}
				
				// Both the inventory unit and the master's auxiliary unit are gathered so one
				// cache load covers them; cacheUnit then adds every allowed unit.
				invUnitIds.add(materialDym.getLong("inventoryunit_id"));
				invUnitIds.add(material.getLong("auxptyunit_id"));
				
				DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("afterentity");
				for (DynamicObject subEntry : subEntrys) {
					DynamicObject materialDym1 = subEntry.getDynamicObject("material1");
					if (materialDym1 == null) {
						continue;
					}
					DynamicObject material1 = materialDym1.getDynamicObject("masterid");
					if (material1 == null) {
						continue;
					}
					
					invUnitIds.add(materialDym1.getLong("inventoryunit_id"));
					invUnitIds.add(material1.getLong("auxptyunit_id"));

				}
				// Sub-entry materials are registered once per entry, and entry materials once per
				// bill after all its entries.
				addMaterialIds(masterIdSet, keySet, materialIds, subEntrys,true);
			}
			addMaterialIds(masterIdSet, keySet, materialIds, enrtyList,false);
		}
		// check2UnitAndQty uses this map to accept or reject an entry's unit.
		unitlist = AuxQtyAndUnitHelper.getAssistMUListResult(materialIds, "1");
		unitsMap = cacheUnit(invUnitIds);
		// 查询有效的辅助属性
		DynamicObjectCollection auxp = QueryServiceHelper.query("bd_auxproperty", "number",
				new QFilter[] { new QFilter("flexfield", "in", keySet) });
		// Only flex fields found here survive the filtering in check4auxpty.
		auxp.forEach(auxObj -> flexFieldlist.add(auxObj.getString("number")));

		// Value ids are appended per material, so several records for one material merge into one
		// list.
		if (masterIdSet.size() > 0) {
			DynamicObject[] auxptyV = BusinessDataServiceHelper.load("bd_auxptyvalue",
					"entryentity.auxptyvalueid,material",
					new QFilter[] { new QFilter("material", "in", masterIdSet),
							new QFilter("entryentity.isenable", "=", Boolean.TRUE) });
			for (DynamicObject aux : auxptyV) {
				DynamicObjectCollection col = aux.getDynamicObjectCollection("entryentity");
				Long materialId = aux.getLong("material.id");
				List<String> auxListValue = materialAux.get(materialId);
				auxList = (auxListValue != null) ? auxListValue : new ArrayList<>();
				for (DynamicObject colEntry : col) {
					auxList.add(colEntry.getString("auxptyvalueid"));
				}
				materialAux.put(materialId, auxList);
			}
		}
	}
	
	/**
	 * Returns units keyed by primary key and extends the caller's set in place. When no material
	 * has an allowed unit list, an empty map is returned without loading even the inventory units,
	 * so every later unit lookup yields null.
	 */
	private Map<Object, DynamicObject> cacheUnit(Set<Long> unitIdSet) {
		
		if (unitlist == null || unitlist.isEmpty()) {
			return new HashMap<>(16);
		}
		
		for (List<Long> unitIds : unitlist.values()) {
			unitIdSet.addAll(unitIds);
		}
		
		if (unitIdSet.isEmpty()) {
			return new HashMap<>(16);
		}
		
		return BusinessDataServiceHelper.loadFromCache(unitIdSet.toArray(), "bd_measureunits");
	}
	
	/**
	 * Collects distinct master ids into materialIds, every auxpty JSON key into keySet, and into
	 * masterIdSet the masters whose auxiliary values are not yet in materialAux.
	 */
	private void addMaterialIds(Set<Long> masterIdSet, Set<String> keySet,List<Long> materialIds,DynamicObjectCollection enrtyList,boolean isSubEntry) {
		
		if (enrtyList == null) {
			return;
		}
		
		String materialKey = isSubEntry ? "material1" : "material";
		String auxptyKey = isSubEntry ? "auxpty1" : "auxpty";
		
		for (DynamicObject entry : enrtyList) {
			DynamicObject materialDym = entry.getDynamicObject(materialKey);
			if (materialDym == null) {
				continue;
			}
			// Entries without a master record are skipped, as in the loop of the caller. materialIds
			// keeps first-seen order without duplicates, using a linear contains check.
			if (materialDym.getDynamicObject("masterid") == null) {
				continue;
			}
			long materialId =(Long)materialDym.getDynamicObject("masterid").getPkValue();
			if (!materialIds.contains(materialId)) {
				materialIds.add(materialId);
			}
			DynamicObject auxpty = entry.getDynamicObject(auxptyKey);
			if (auxpty == null) {
				continue;
			}
			// 自定义辅助属性
			Map<String, String> jsonMap = (Map<String, String>) SerializationUtils
					.fromJsonString(auxpty.getString("value"), Map.class);
			// Every key is a candidate flex field; it is checked against bd_auxproperty
			// afterwards.
			keySet.addAll(jsonMap.keySet());
			if (!materialAux.containsKey(materialId)) {
				masterIdSet.add(materialDym.getLong("masterid.id"));
			}
		}
		
	}
	/**
	 * 检查库存单位、基本单位及其数量
	 * 
	 * @param entry
	 * @param isSubEntry
	 */
	final public void check2UnitAndQty(DynamicObject entry, boolean isSubEntry) {
		// Stays 0 when the material has no master, but then baseUnit is null and the method
		// returns before this is used.
		Long masterMaterialId = 0l;
		String materialKey = isSubEntry ? "material1" : "material";
		String unitKey = isSubEntry ? "unit1" : "unit";
		String masteridKey = isSubEntry ? "materialmasterid1" : "materialmasterid";
		String baseUnitKey = isSubEntry ? "baseunit1" : "baseunit";
		String qtyKey = isSubEntry ? "qty1" : "qty";
		String baseQtyKey = isSubEntry ? "baseqty1" : "baseqty";
		String entryName = entry.getDataEntityType().getDisplayName().getLocaleValue();
		
		DynamicObject materialDym = entry.getDynamicObject(materialKey);
		if (materialDym == null) {
			return;
		}
		DynamicObject unit = entry.getDynamicObject(unitKey);
		DynamicObject baseUnit = null;
		// A missing unit defaults to the material's inventory unit, which may still be null if
		// that unit was not cached.
		if (unit == null) {
			Long unitId = materialDym.getLong("inventoryunit_id");
			unit = unitsMap.get(unitId);
			entry.set(unitKey, unit);	
		}
		DynamicObject masterMaterial = materialDym.getDynamicObject("masterid");
		if (masterMaterial != null) {
			masterMaterialId = (Long)masterMaterial.getPkValue();
			baseUnit = unitsMap.get(masterMaterial.getLong("baseunit_id"));
		}
		entry.set(masteridKey, masterMaterial);
		// 校验基本单位
		if (baseUnit == null) {
			errorMsg.add((CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_MATERIAL_BASEUNIT())));
			return;
		}
		entry.set(baseUnitKey, baseUnit);
		// 校验计量单位是否存在
		List<Long> unitIds = unitlist.get(masterMaterialId);
		// Only a unit in the material's allowed list gets qty rounding and a base qty; any other
		// unit falls through to the "unit does not exist" message at the end.
		if (unitIds != null && unitIds.contains(unit.getLong("id"))) {
			// 获取精度
			int precision = unit.getInt("precision");
			int basePrecision = baseUnit.getInt("precision");
			String precisionaccountStr = unit.getString("precisionaccount");
			String basePrecisionaccountStr = baseUnit.getString("precisionaccount");
			int precisionaccount = 4;
			int basePrecisionaccount = 4;
			if (!StringUtils.isEmpty(precisionaccountStr)) {
				precisionaccount = Integer.parseInt(precisionaccountStr);
			}
			if (!StringUtils.isEmpty(basePrecisionaccountStr)) {
				basePrecisionaccount = Integer.parseInt(basePrecisionaccountStr);
			}
			// 单位数量
			BigDecimal qty = entry.getBigDecimal(qtyKey);
			// The unit's "precisionaccount" code is mapped to a rounding mode, as for the base qty.
			// When it is empty it defaults to 4, which the enum rounds half up. A null qty throws
			// here.
			qty = qty.setScale(precision, PrecisionAccountEnum.getEnumByVal(precisionaccount));
			entry.set(qtyKey, qty);
			// A lookup that returns nothing or a zero numerator is not cached, so it is retried
			// for the next row with the same key.
			String key = masterMaterial.getPkValue() + "_" + unit.getPkValue() + "_" + baseUnit.getPkValue();
			if(!unitRateConv.containsKey(key)) {
				DynamicObject muConv = BaseDataServiceHelper.getMUConv((Long)masterMaterial.getPkValue(),
						(Long)unit.getPkValue(), (Long)baseUnit.getPkValue());
				if(muConv != null && muConv.getInt("numerator") != 0) {
					unitRateConv.put(key, Collections.singletonMap(muConv.getInt("numerator"), muConv.getInt("denominator")));
				}
			}
			Map<Integer, Integer> rateMap = unitRateConv.get(key);
			if(rateMap == null) {
				errorMsg.add(ResManager.loadKDString("获取引入计量单位的换算率出错,请检查或者维护此计量单位后重新引入", "BillTplImportHandle_2",
						"scmc-im-opplugin"));
				return;
			} else {
				// Base qty is qty times numerator divided by denominator, rounded to the base
				// unit's precision, e.g. qty 3 with numerator 12 and denominator 1 gives 36.
				Map.Entry<Integer, Integer> rateEntry = rateMap.entrySet().iterator().next();
				// 计算基本单位数量
				BigDecimal qtyTmp = qty.multiply(new BigDecimal(rateEntry.getKey()));
				BigDecimal baseQty = qtyTmp.divide(new BigDecimal(rateEntry.getValue()), basePrecision,
						PrecisionAccountEnum.getEnumByVal(basePrecisionaccount));
				entry.set(baseQtyKey, baseQty);
				return;
			}

		}
		String msg = ResManager.loadKDString("{0}：物料{1}对应的计量单位不存在。", "TransFormImportHandle_1",
				"scmc-im-opplugin", new Object[] { entryName, materialDym.getString("masterid.name") });
		errorMsg.add(msg);

	}

	/**
	 * 获取错误信息
	 * 
	 * @return
	 */
	public List<String> getErrorMsg() {
		// Returns a copy, so callers cannot change the internal list.
		return new ArrayList<String>(errorMsg);
	}

	/**
	 * 辅助单位设置
	 * 
	 * @param entry
	 * @param isSubEntry
	 */
	final public void checkByUnit2nd(DynamicObject entry, boolean isSubEntry) {
		String materialKey = isSubEntry ? "material1" : "material";
		String unit2ndKey = isSubEntry ? "unit2nd1" : "unit2nd";
		String qtyunit2nd = isSubEntry ? "qtyunit2nd1" : "qtyunit2nd";
		DynamicObject materialInvInfo = entry.getDynamicObject(materialKey);
		if (materialInvInfo == null) {
			return;
		}
		
		DynamicObject material = materialInvInfo.getDynamicObject("masterid");
		if (material == null) {
			return;
		}

		// A material whose auxiliary unit is not cached counts as having none, and its auxiliary
		// qty is reset to zero.
		DynamicObject auxptyUnit = unitsMap.get(material.getLong("auxptyunit_id"));
		Boolean isUseUnit2nd = auxptyUnit != null;
		if (isUseUnit2nd) {
			entry.set(unit2ndKey, auxptyUnit);
		} else {
			entry.set(qtyunit2nd, BigDecimal.ZERO);
			entry.set(unit2ndKey, null);
		}
	}

	/**
	 * 辅助属性设置
	 * 
	 * @param entry
	 * @param isSubEntry
	 */
	final public void check4auxpty(DynamicObject entry, boolean isSubEntry) {
		String materialKey = isSubEntry ? "material1" : "material";
		String auxptyKey = isSubEntry ? "auxpty1" : "auxpty";
		DynamicObject materialDym = entry.getDynamicObject(materialKey);
		DynamicObject auxpty = entry.getDynamicObject(auxptyKey);
		if (materialDym == null || auxpty == null) {
			return;
		}

		// 自定义辅助属性
		Map<String, Object> jsonMap = (Map<String, Object>) SerializationUtils.fromJsonString(auxpty.getString("value"),
				Map.class);
		// 存在对比到自定义辅助属性
		Map<String, Object> auxResult = new HashMap<>();
		// A material with no loaded values gets an empty list, so no value matches in the first
		// loop.
		Long masterId = materialDym.getLong("masterid.id");
		List<String> auxList = materialAux.get(masterId);
		auxList = (auxList == null) ? new ArrayList<String>() : auxList;

		// 启用辅助属性时进行处理
		if (!materialDym.getBoolean("masterid.isuseauxpty")) {
			entry.set(auxptyKey, null);
			return;
		}
		// Keeps each pair whose value string equals one of the material's enabled value ids.
		for (Map.Entry<String, Object> next : jsonMap.entrySet()) {
			String auxId = next.getValue().toString();
			for (String aux : auxList) {
				if (aux.equals(auxId)) {
					auxResult.put(next.getKey(), next.getValue());
				}
			}
		}
		// 自定义辅助属性
		Set<Map.Entry<String, Object>> josnEntrys = jsonMap.entrySet();
		// Adds pairs whose key is a known flex field. The value is written back only when such a
		// key exists, and then holds just the kept pairs; if no key is a known flex field, the
		// original JSON stays unchanged.
		for (Map.Entry<String, Object> josnEntry : josnEntrys) {
			String flexField = josnEntry.getKey();
			if (flexFieldlist.contains(flexField)) {
				auxResult.put(flexField, josnEntry.getValue());
				String result = SerializationUtils.toJsonString(auxResult);
				auxpty.set("value", result);
			}
		}

	}

	/**
	 * 批号是否启用检查
	 * 
	 * @param entry
	 * @param isSubEntry
	 */
	public void check4Lot(DynamicObject entry, boolean isSubEntry) {

		String materialKey = isSubEntry ? "material1" : "material";
		String lotNumKey = isSubEntry ? "lotnumber1" : "lotnumber";
		DynamicObject materialInvInfo = entry.getDynamicObject(materialKey);
		if (materialInvInfo == null) {
			return;
		}

		// The lot flag is read from the material itself, not its master. When lots are disabled
		// the lot number becomes an empty string; otherwise it is left as imported.
		boolean isEnableLot = materialInvInfo.getBoolean("enablelot");
		// 检查批号是否启用
		if (!isEnableLot) {
			entry.set(lotNumKey, "");
		}

	}
}
