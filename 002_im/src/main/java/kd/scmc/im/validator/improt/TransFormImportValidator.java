/*
 * Checks bills whose billcretype is "1" or "3". A first pass collects the org ids and the
 * warehouse ids from every entry and "afterentity" sub-entry of those bills. Two bulk lookups then
 * build a warehouse-setup map keyed "orgId_warehouseId" and a warehouse-to-location map. A second
 * pass checks each bill's business type against its bill type. It then checks unit precision,
 * secondary-unit precision, warehouse setup and location, and auxiliary property on every entry
 * and sub-entry, where sub-entry field keys carry a "1" suffix. Errors accumulate, so one bill can
 * receive several messages.
 */
package kd.scmc.im.validator.improt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.BizTypeHelper;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

public class TransFormImportValidator extends AbstractValidator {
	
	/**
	 * Cache of allowed business type ids per bill type id, filled lazily by checkBizType and kept
	 * for the life of this validator instance, so bills sharing a bill type query the helper only
	 * once.
	 */
	private Map<Long, Set<Object>> billBizTypeMap = new HashMap<>();

	public void validate() {
		try (TraceSpan span = Tracer.create("TransFormImportValidator", "validate")) {
			List<ExtendedDataEntity> imptEntitys = new ArrayList<>();
			Set<Long> orgIds = new HashSet<Long>();
			Set<Long> warehouseIds = new HashSet<Long>();
			// Gathering ids before any check lets the setup and location lookups run once for the
			// whole batch instead of once per row.
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject billObj = dataEntity.getDataEntity();
				String billCreType = billObj.getString("billcretype");
				if ("1".equals(billCreType) || "3".equals(billCreType)) {
					imptEntitys.add(dataEntity);
					DynamicObject data = dataEntity.getDataEntity();
					DynamicObjectCollection billentrys = data.getDynamicObjectCollection("billentry");
					orgIds.add(data.getLong("org_id"));
					for(DynamicObject entry:billentrys) {
						warehouseIds.add(entry.getLong("warehouse_id"));
						DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("afterentity");
						for(DynamicObject subEntry:subEntrys) {
							warehouseIds.add(subEntry.getLong("warehouse1_id"));
						}
					}
				}
			}
			
			// Both maps depend on the id sets collected above and are only read during the second
			// pass.
			Map<String, DynamicObject> warehouseSetMap = getWarehouseSetMap(orgIds, warehouseIds);
			Map<Long, Set<Long>> locationMap = getLocationMap(warehouseIds);
			
			for(ExtendedDataEntity dataEntity:imptEntitys) {
				DynamicObject billObj = dataEntity.getDataEntity();
				DynamicObject org = billObj.getDynamicObject("org");
				// Runs once per bill, before the row checks; none of the checks stop the others,
				// so every failing row adds its own message.
				checkBizType(dataEntity);
				DynamicObjectCollection billentrys = billObj.getDynamicObjectCollection("billentry");
				for(DynamicObject billentry:billentrys) {
					DynamicObjectCollection subEntrys = billentry.getDynamicObjectCollection("afterentity");
					checkQtyRate(dataEntity,billentry, false);
					checkQty2ndRate(dataEntity,billentry, false);
					checkWarehouse(dataEntity,billentry,org,warehouseSetMap, locationMap,false);
					checkAuxpty(dataEntity,billentry,false);
					for(DynamicObject subEntry:subEntrys) {
						checkQtyRate(dataEntity,subEntry,true);
						checkQty2ndRate(dataEntity,subEntry,true);
						checkWarehouse(dataEntity,subEntry,org,warehouseSetMap, locationMap,true);
						checkAuxpty(dataEntity,subEntry,true);
					}
				}
			}
		}
	}
	
	private Map<Long, Set<Long>> getLocationMap(Set<Long> warehouseIds){
		
		Map<Long, Set<Long>> locationMap = new HashMap<>();
		// The query yields one row per warehouse and location pair; ids not in the collected set
		// are never loaded, so their warehouses have no key in the result.
		DataSet whDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_warehouse", "id,entryentity.location", new QFilter("id", "in", warehouseIds).toArray(), "");
		while(whDs.hasNext()) {
			Row wh = whDs.next();
			Long whId = wh.getLong("id");
			Long locationId = wh.getLong("entryentity.location");
			// Rows with location 0 are skipped, so a warehouse without any usable location gets no
			// entry at all and later reads as null.
			if(locationId != 0) {
				Set<Long> locationIds = locationMap.computeIfAbsent(whId, key -> {
					return new HashSet<>(16);
				});
				locationIds.add(locationId);
			}
		}
		whDs.close();
		
		return locationMap;
	}
	
	/**
	 * Reports an error only when the material's master record has isuseauxpty set and the row's
	 * auxiliary property is empty; a row without a material is skipped.
	 */
	private void checkAuxpty(ExtendedDataEntity dataEntity,DynamicObject billentry, boolean isSubEntry) {
		
		String materialKey = isSubEntry ? "material1" : "material";
		String auxptyKey = isSubEntry ? "auxpty1" : "auxpty";
		
		DynamicObject mat = billentry.getDynamicObject(materialKey);
		if(mat == null)
			return;
		DynamicObject materialObj = mat.getDynamicObject("masterid");
		String materialNum = materialObj.getString("number");
		boolean isuseauxpty = materialObj.getBoolean("isuseauxpty");
		DynamicObject auxpty = billentry.getDynamicObject(auxptyKey);
		if(isuseauxpty && auxpty == null) {
			addErrorMessage(dataEntity, String.format(
					ResManager.loadKDString("编码为%s的物料启用了辅助属性，请填写辅助属性值。", "InvBillImptDetailsValidator_0",
							"scmc-im-opplugin"),
					materialNum));
		}
	}
	
	
	/**
	 * Stops at the first warehouse-level failure: no setup, then initstatus "A". Only after both
	 * pass are the location rules checked, and a row without a warehouse, org or location adds no
	 * error.
	 */
	private void checkWarehouse(ExtendedDataEntity dataEntity,DynamicObject billentry, DynamicObject org, Map<String, DynamicObject> warehouseSetMap, Map<Long, Set<Long>> locationMap, boolean isSubEntry) {
		String warehouseKey = isSubEntry ? "warehouse1" : "warehouse";
		String locationKey = isSubEntry ? "location1" : "location";
		
		DynamicObject warehouse = billentry.getDynamicObject(warehouseKey);
		if(warehouse == null || org == null) {
			return;
		}
		// Builds the key in the same format as getWarehouseSetMap, e.g. org 100 and warehouse 200
		// give "100_200"; a pair filtered out there shows up here as a missing setup.
		StringBuilder sb = new StringBuilder();
		sb.append(org.getPkValue());
		sb.append("_");
		sb.append(warehouse.getPkValue());
		DynamicObject warehouseSet = warehouseSetMap.get(sb.toString());
		if(warehouseSet == null) {
			String msg = CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_WAREHOUSESET_NOTEXIT(), org.getString("name"), warehouse.getString("name"));
			addErrorMessage(dataEntity, msg);
			return;
		}
		String initStatus = warehouseSet.getString("initstatus");
		if("A".equals(initStatus)) {
			String msg = CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_WAREHOUSE_UNINIT(), org.getString("name"), warehouse.getString("name"));
			addErrorMessage(dataEntity, msg);
			return;
		}
		
		DynamicObject location = billentry.getDynamicObject(locationKey);
		if(location == null)
			return;
		boolean isOpenLocation = warehouseSet.getBoolean("warehouse.isopenlocation");
		// This branch does not return, so a location on a warehouse without location management
		// can also trigger the not-found message below.
		if(!isOpenLocation) {
			String msg = String.format(
					ResManager.loadKDString("仓库'%1$s'未启用仓位管理，请检查后重新引入。", "TransFormImportValidator_5",
							"scmc-im-opplugin"),
					warehouse.getString("name"));
			addErrorMessage(dataEntity, msg);
		}
		boolean hasLocation = false;
		// A warehouse absent from locationMap leaves hasLocation false, so any location entered on
		// it is reported.
		Set<Long> locationIds = locationMap.get(warehouse.getPkValue());
		if(locationIds != null) {
			for(Long locationId : locationIds) {
				if(((location.getPkValue()).equals(locationId))) {
					hasLocation = true;
					break;
				}
			}
		}
		if(!hasLocation) {
			// The extra arguments fill {0}–{5}, wrapping the warehouse and location names in
			// single quotes.
			String msg = ResManager.loadKDString("仓库{0}{1}{2}不存在{3}{4}{5}的仓位,请检查后重新引入。",
					"TransFormImportValidator_6", "scmc-im-opplugin" , 
					"'",warehouse.getString("name"), "'","'",location.getString("name"),"'" 
					);
            addErrorMessage(dataEntity, msg);
		}
	}

	/**
	 * Only setups with enable true and startstatus "B" for the collected orgs and warehouses are
	 * loaded.
	 */
	private Map<String, DynamicObject> getWarehouseSetMap(Set<Long> orgIds, Set<Long> warehouseIds){
		Map<String, DynamicObject> warehouseSetMap = new HashMap<>(16);
		QFilter filter = new QFilter("enable", "=", true);
		filter.and("startstatus", "=", "B");
		filter.and("org", "in", orgIds);
		filter.and("warehouse", "in", warehouseIds);

		// The cache result is keyed by primary key; the loop below re-keys each setup by its org
		// and warehouse ids.
		Map<Object,DynamicObject> warehousesetupMap = BusinessDataServiceHelper.loadFromCache("im_warehousesetup", "org,warehouse.id,warehouse.isopenlocation,initstatus", filter.toArray());
		// key: orgId_warehouseId
		for(DynamicObject warehousesetup : warehousesetupMap.values()){
			StringBuilder sb = new StringBuilder();
			sb.append(warehousesetup.getLong("org_id"));
			sb.append("_");
			sb.append(warehousesetup.getLong("warehouse.id"));
			warehouseSetMap.put(sb.toString(), warehousesetup);
		}
		return warehouseSetMap;

	}
	
	/**
	 * Compares the quantity's decimal places with the unit's precision; a missing unit, null or
	 * zero quantity is not checked.
	 */
	private void checkQtyRate(ExtendedDataEntity dataEntity,DynamicObject billentry, boolean isSubEntry) {
		String unitKey = isSubEntry ? "unit1" : "unit";
		String qtyKey = isSubEntry ? "qty1" : "qty";
		DynamicObject unit = billentry.getDynamicObject(unitKey);
		BigDecimal qty = billentry.getBigDecimal(qtyKey);
		if(unit == null || qty == null || qty.compareTo(BigDecimal.ZERO) == 0){
			return;
		}
		int Precision = unit.getInt("precision");
		// Stripping zeros makes only significant decimals count: with precision 2, 1.500 becomes
		// 1.5 (scale 1) and passes, 1.234 keeps scale 3 and fails, and 100 becomes 1E+2 with scale
		// -2 and passes.
		qty = qty.stripTrailingZeros();
		if (qty.scale() <= Precision) {
			return;
		}
		int seq = billentry.getInt("seq");
		String entryName = billentry.getDataEntityType().getDisplayName().getLocaleValue();
		int pSeq = 0;
		String pEntryName = null;
		// Sub-entry messages also name the parent entry and its seq, read through getParent.
		if(isSubEntry) {
			DynamicObject parent = (DynamicObject)billentry.getParent();
			pSeq = parent.getInt("seq");
			pEntryName =  parent.getDataEntityType().getDisplayName().getLocaleValue();
		}
		String tip = null;
		if(isSubEntry) {
			tip = String.format(ResManager.loadKDString("%1$s第%2$s行分录中，%3$s第%4$s行数量精度超过了计量单位精度。",
					"TransFormImportValidator_1", "scmc-im-opplugin"), pEntryName, pSeq, entryName,seq);
		}else {
			tip = String.format(ResManager.loadKDString("%1$s第%2$s行数量精度超过了计量单位精度。",
					"TransFormImportValidator_2", "scmc-im-opplugin"), entryName,seq);
		}
		addErrorMessage(dataEntity, tip);
	}
	
	/**
	 * Same precision rule as checkQtyRate, applied to the secondary quantity, with the precision
	 * taken from the auxptyunit on the material's master record.
	 */
	private void checkQty2ndRate(ExtendedDataEntity dataEntity,DynamicObject billentry, boolean isSubEntry) {
		String materialKey = isSubEntry ? "material1" : "material";
		String qty2ndKey = isSubEntry ? "qtyunit2nd1" : "qtyunit2nd";
		DynamicObject material = billentry.getDynamicObject(materialKey);
		if(material == null)
			return;
		DynamicObject auxptyunit = material.getDynamicObject("masterid.auxptyunit");
		BigDecimal qty = billentry.getBigDecimal(qty2ndKey);
		if(auxptyunit == null || qty == null || qty.compareTo(BigDecimal.ZERO) == 0){
			return;
		}
		int Precision = auxptyunit.getInt("precision");
		qty = qty.stripTrailingZeros();
		if (qty.scale() <= Precision) {
			return;
		}
		int seq = billentry.getInt("seq");
		String entryName = billentry.getDataEntityType().getDisplayName().getLocaleValue();
		int pSeq = 0;
		String pEntryName = null;
		if(isSubEntry) {
			DynamicObject parent = (DynamicObject)billentry.getParent();
			pSeq = parent.getInt("seq");
			pEntryName =  parent.getDataEntityType().getDisplayName().getLocaleValue();
		}
		String tip = null;
		if(isSubEntry) {
			tip = String.format(ResManager.loadKDString("%1$s第%2$s行分录中，%3$s第%4$s行辅助数量精度超过了辅助单位精度。",
					"TransFormImportValidator_3", "scmc-im-opplugin"), pEntryName, pSeq, entryName,seq);
		}else {
			tip = String.format(ResManager.loadKDString("%1$s第%2$s行辅助数量精度超过了辅助单位精度。",
					"TransFormImportValidator_4", "scmc-im-opplugin"),entryName,seq);
		}
		addErrorMessage(dataEntity, tip);
	}
	
	/**
	 * Bills missing a bill type or a business type are skipped; otherwise the business type's
	 * primary key must be among the ids the helper returns for this bill type and form.
	 */
	private void checkBizType(ExtendedDataEntity dataEntity) {
		DynamicObject data = dataEntity.getDataEntity();
		DynamicObject billType = data.getDynamicObject("billtype");
		DynamicObject bizType = data.getDynamicObject("biztype");
		if(billType == null || bizType == null)
			return;
		Long billTypeId = (Long)billType.getPkValue();
		Set<Object> bizIds = billBizTypeMap.get(billTypeId);
		if(bizIds == null) {
			bizIds = new HashSet<>();
			// The form id passed to the helper is the entity type name of the bill being
			// validated.
			String formId = data.getDataEntityType().getName();
			bizIds.addAll(BizTypeHelper.getBizTypeIds(billTypeId, formId));
			billBizTypeMap.put(billTypeId, bizIds);
		}
		if(!bizIds.contains(bizType.getPkValue())) {
			addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据%1$s：引入的业务类型和对应单据类型不匹配。",
					"TransFormImportHandle_0", "scmc-im-opplugin"), data.getString("billno")));
		}
		
		
	}

}
