/*
 * Filters inspection bills during import before they are saved. Each bill is checked in turn. A
 * bill that fails is dropped from the import list, with a failure logged at its start row. A new
 * bill (one with no id) must carry business type number "430" and inventory scheme number "450".
 * Every entry that has a material must then pass one of two checks, chosen by the KC0003 switch of
 * sbs_intersystemcallconf: a per-row call to InspectionHelper.calInspectForApi using material,
 * inspection org and business type ids, or the enableinspect flag on the material record. Removal
 * goes through the shared iterator, so save sees the shortened list.
 */
package kd.scmc.im.opplugin.importop.inspect;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.scmc.im.business.helper.InspectionHelper;
import kd.scmc.im.business.helper.SystemCallParamHelper;
import kd.scmc.im.opplugin.tpl.BillTplImportOp;

import org.apache.commons.lang3.StringUtils;

/**
 * 质检单导入
 */
public class InvInspectBillImportOp extends BillTplImportOp {
	
	@Override
	protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
		// The filtering runs first because it removes bills from rowdatas in place. When every
		// bill is rejected, null is returned and the base save never runs.
		beforeImportBill(rowdatas, logger);
		if (rowdatas.isEmpty()) {
			return null;
		}
		return super.save(rowdatas, logger);
	}
	
	@Override
	protected void beforeImportBill(List<ImportBillData> rowdatas, ImportLogger logger) {
		super.beforeImportBill(rowdatas, logger);
		
		// handleRow advances the iterator itself and may call remove on it, so each pass of this
		// loop handles exactly one bill.
		Iterator<ImportBillData> iterator = rowdatas.iterator();
		while (iterator.hasNext()) {
			handleRow(logger, iterator);
		}
	}

	private void handleRow(ImportLogger logger, Iterator<ImportBillData> iterator) {
		ImportBillData rowData = iterator.next();
		// Failures are logged against the bill's start index, not the index of the entry that
		// failed.
		int index = rowData.getStartIndex();
		JSONObject data = rowData.getData();

		JSONObject bizTypeJson = data.getJSONObject("biztype");
		String bizType = bizTypeJson.getString("number");

		JSONObject invSchemeJson = data.getJSONObject("invscheme");
		String invSchemeId = invSchemeJson.getString("number");

		// Only bills with no id in the data get the type and scheme checks; a bill that carries an
		// id goes straight to the material check.
		if (data.getLong("id") == null) {
			if ( !"430".equals(bizType)) {
				logger.log(index,
						ResManager.loadKDString("新增时，业务类型不是库存检验不能引入。",
								"InvInspectBillImportOp_5", "scmc-im-opplugin", new Object[0]))
									.fail();
				// Removing through the iterator drops the bill without a
				// ConcurrentModificationException, and the return skips the material check for it.
				iterator.remove();
				return;
			}
			if ( !"450".equals(invSchemeId)) {
				logger.log(index,
						ResManager.loadKDString("新增时，库存事务不是物料库存请检不能引入。",
								"InvInspectBillImportOp_6", "scmc-im-opplugin", new Object[0]))
									.fail();
				iterator.remove();
				return;
			}
		}
		
		// The same iterator is passed so that a material failure can remove this bill too.
		handleMaterial(logger, data, index, iterator);
	}

	@SuppressWarnings("unchecked")
	private void handleMaterial(ImportLogger logger, JSONObject data, int index, Iterator<ImportBillData> iterator) {
		
		Set<String> numberSet = new HashSet<String>();
		Set<Object> inspectIndexs = new HashSet<Object>();
		
		JSONObject bizTypeJson = data.getJSONObject("biztype");
		String bizType = bizTypeJson.getString("number");

		// A bill with no billentry list is kept without any material check.
		List<Map<String, Object>> listData = (List<Map<String, Object>>) data.get("billentry");
		if (listData == null) {
			return;
		}
		
		boolean hasNoInSpect = false;
		if (SystemCallParamHelper.isEnable("sbs_intersystemcallconf", "KC0003")) {
			// In this branch a row passes only if the text form of its rowNum (rowNum plus an
			// empty string) is in the returned set. Rows left out of the API parameters, because
			// they lack an org or a number has no match, therefore fail.
			inspectIndexs = checkInspectApi(data, bizType);
			for (Map<String, Object> row : listData) {
				Map<String, Object> material = (Map<String, Object>) row.get("material");
				if (material == null) {
					continue;
				}

				String materialNum = (String) material.get("number");
				if (! inspectIndexs.contains(row.get("rowNum") + "")) {
					logger.log(index,
							ResManager.loadKDString("该行{0}的物料不可质检，请检查物料质检信息。",
									"InvInspectBillImportOp_7", "scmc-im-opplugin",
									new Object[] {materialNum})).fail();
					hasNoInSpect = true;
					// The first failing entry stops the loop, so at most one message is logged per
					// bill and later entries are not checked.
					break;
				}
			}
		} else {
			// numberSet ends up holding only the numbers of materials with enableinspect set. An
			// entry whose material number is empty or unknown is not in the set and fails.
			checkBaseData(listData, numberSet);
			for (Map<String, Object> row : listData) {
				Map<String, Object> material = (Map<String, Object>) row.get("material");
				if (material == null) {
					continue;
				}

				String materialNum = (String) material.get("number");
				if (! numberSet.contains(materialNum)) {
					logger.log(index,
							ResManager.loadKDString("该行{0}的物料不可质检。",
									"InvInspectBillImportOp_8", "scmc-im-opplugin",
									new Object[] {materialNum})).fail();
					hasNoInSpect = true;
					break;
				}
			}
		}

		// Removal happens once after the loop, whichever branch found the failure.
		if (hasNoInSpect) {
			iterator.remove();
		}
	}
	
	/**
	 * Gathers the non-empty material numbers from the entries and loads those materials in one
	 * query. Each number whose enableinspect flag is true is added to numberSet, which the caller
	 * owns.
	 */
	private void checkBaseData(List<Map<String, Object>> listData, Set<String> numberSet) {
		@SuppressWarnings("unchecked")
		List<String> numberList = new ArrayList<String>();
		for (Map<String, Object> row : listData) {
			@SuppressWarnings("unchecked")
			Map<String, Object> material = (Map<String, Object>) row.get("material");
			if (material == null) {
				continue;
			}

			String materialNum = (String) material.get("number");
			if (! StringUtils.isEmpty(materialNum)) {
				numberList.add(materialNum);
			}
		}
		
		//校验物料并收集可质检的物料编码
		DynamicObject[] invMaterials = getInvMaterialByNo(numberList);
		if (invMaterials == null) {
			return ;
		}
		
		for(DynamicObject invMaterial:invMaterials){
			boolean enableInspect = invMaterial.getBoolean("enableinspect");
			if (enableInspect) {
				numberSet.add(invMaterial.getString("number"));
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private Set<Object> checkInspectApi(JSONObject data, String bizType) {
		List<Map<String, Object>> listData = (List<Map<String, Object>>) data.get("billentry");
		List<Map<String, Object>> params = new ArrayList<Map<String, Object>>(listData.size());
		List<String> materialNos = new ArrayList<String>(listData.size());
		List<String> inspOrgNos = new ArrayList<String>(listData.size());

		listData.forEach(row -> {
			Map<String, Object> material = (Map<String, Object>) row.get("material");
			Map<String, Object> inspOrg = (Map<String, Object>) row.get("insporg");
			if (material == null || inspOrg == null) {
				return ;
			}
			materialNos.add((String) material.get("number"));
			inspOrgNos.add((String) inspOrg.get("number"));
		});
		if (CollectionUtils.isEmpty(materialNos) || CollectionUtils.isEmpty(inspOrgNos)) {
			return Collections.emptySet();
		}

		//校验物料并构建编码Map
		DynamicObject[] invMaterials = getInvMaterialByNo(materialNos);

		//校验质检组织并构建编码Map
		DynamicObject[] inspectOrgs = getInspectOrg(inspOrgNos);
		
		if (invMaterials == null || inspectOrgs == null) {
			return Collections.emptySet();
		}

		// Number-to-id maps let each entry resolve its material and org without a per-row query.
		Map<String, Object> invMaterialMap = new HashMap<String, Object>(invMaterials.length);
		for(DynamicObject invMaterial : invMaterials){
			invMaterialMap.put(invMaterial.getString("number"), invMaterial.getLong("id"));
		}
		
		Map<String, Object> inspectOrgMap = new HashMap<String, Object>(invMaterials.length);
		for(DynamicObject inspectOrg : inspectOrgs){
			inspectOrgMap.put(inspectOrg.getString("number"), inspectOrg.getLong("id"));
		}
		
		// The business type id is looked up once and shared by every request for this bill.
		Long bizTypeId = InspectionHelper.getBizTypeId(bizType);
		for (Map<String, Object> row : listData) {
			Map<String, Object> material = (Map<String, Object>) row.get("material");
			Map<String, Object> inspOrg = (Map<String, Object>) row.get("insporg");
			if (material == null || inspOrg == null) {
				continue;
			}
			
			String materialNo = (String) material.get("number");
			String inspOrgNo = (String) inspOrg.get("number");
			
			Object materialId = invMaterialMap.get(materialNo);
			Object inspOrgId = inspectOrgMap.get(inspOrgNo);
			if (materialId == null || inspOrgId == null) {
				continue;
			}
			
			Map<String, Object> paramMap = new HashMap<String, Object>(4);
			paramMap.put("materialId", materialId);
			paramMap.put("inspectOrgId", inspOrgId);
			paramMap.put("bizType", bizTypeId);
			// The entry's rowNum is sent as the request id, and handleMaterial matches results
			// back to rows by that value.
			paramMap.put("id", row.get("rowNum"));
			
			params.add(paramMap);
		}

		if (CollectionUtils.isNotEmpty(params)) {
			return InspectionHelper.calInspectForApi(params);
		} else {
			return Collections.emptySet();
		}
	}

	/**
	 * 根据物料编码查库存物料
	 * 
	 * @param materialNums
	 */
	private DynamicObject[] getInvMaterialByNo(List<String> materialNums) {
		// 物料编码
		QFilter qFilter = new QFilter("number", "in", materialNums);
		// 查询物料信息
		DynamicObject[] d = BusinessDataServiceHelper.load("bd_material", "id,number,enableinspect", qFilter.toArray());
		return d;
	}


	/**
	 * 根据组织编码查检验组织
	 * 
	 * @param orgNos
	 */
	private DynamicObject[] getInspectOrg(List<String> orgNos) {
		// 组织编码
		QFilter qFilter = new QFilter("number", "in", orgNos);
		// Only id and number are loaded, which is enough to build inspectOrgMap.
		return BusinessDataServiceHelper.load("bos_org", "id,number", qFilter.toArray());
	}

}
