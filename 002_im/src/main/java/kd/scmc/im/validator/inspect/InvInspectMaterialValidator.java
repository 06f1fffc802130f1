/*
 * Validates the material rows of each inventory inspection bill and adds a row-numbered error for
 * each failing row; bills without a business type are skipped. When inter-system call parameter
 * KC0003 is enabled, rows with a material and an inspection org are sent in batches to
 * InspectionHelper.calInspectForApi, and any row with a material whose index is not returned is
 * reported. Otherwise each material must have its inventory-inspection flag set, and the qualified
 * base quantity must not exceed the base quantity.
 */
package kd.scmc.im.validator.inspect;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.im.business.helper.InspectionHelper;
import kd.scmc.im.business.helper.SystemCallParamHelper;

/**
 * 检查明细中的物料是否满足质检要求,物料明细中的物料都需要启用质检并且合格基本数量不能大于基本数量
 */
public class InvInspectMaterialValidator extends AbstractValidator {

	// 调用质检接口的查询批次,每次最多1万条
	private static final int BATCH_QUERY_SIZE = 10000;

	public void validate() {
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			checkMaterial(dataEntity);
		}
	}

	private void checkMaterial(ExtendedDataEntity entity) {
		DynamicObject invBill = (DynamicObject) entity.getDataEntity();
		DynamicObject bizType = invBill.getDynamicObject("biztype");
		if (bizType == null) {
			return;// 业务类型为空,不校验
		}
		// Filled by checkInspectApi with the row indexes the inspection service accepts. It is
		// then tested with each row index in string form, so row 0 is looked up as "0".
		Set<Object> inspectIndexs = new HashSet<Object>();
		DynamicObjectCollection billEntry = invBill.getDynamicObjectCollection("billentry");
		if (SystemCallParamHelper.isEnable("sbs_intersystemcallconf", "KC0003")) {
			checkInspectApi(billEntry, bizType, inspectIndexs);
			for (int i = 0; i < billEntry.size(); i++) {
				DynamicObject material = ((DynamicObject) billEntry.get(i)).getDynamicObject("material");
				// Rows without a material are never flagged. Rows with a material but no
				// inspection org were not part of the request, and they are reported unless the
				// returned set holds their index.
				if ((material != null) && (!inspectIndexs.contains(i + ""))) {
					String tip = ResManager.loadKDString("物料明细第{0}行：该行物料不可质检，请检查物料质检信息。",
							"InvInspectMaterialValidator_1", "scmc-im-opplugin",
							new Object[] { Integer.valueOf(i + 1) });
					addErrorMessage(entity, tip);
				}
			}
		} else {
			for (int i = 0; i < billEntry.size(); i++) {
				DynamicObject material = ((DynamicObject) billEntry.get(i)).getDynamicObject("material");
				if (material != null) {
					boolean isInvInspect = material.getBoolean("isinvinspect");
					if (!isInvInspect) {
						String tip = ResManager.loadKDString("物料明细第{0}行：该行物料未开启库存检验，请检查物料库存信息。",
								"InvInspectMaterialValidator_2", "scmc-im-opplugin",
								new Object[] { Integer.valueOf(i + 1) });
						addErrorMessage(entity, tip);
					} else {
						BigDecimal baseQty = ((DynamicObject) billEntry.get(i)).getBigDecimal("baseqty");
						BigDecimal qualifiedBaseQty = ((DynamicObject) billEntry.get(i))
								.getBigDecimal("qualifiedbaseqty");
						// Checked only for materials with inventory inspection on. For example, a
						// base quantity of 10 with a qualified quantity of 12 gives an error,
						// while 10 and 10 passes because equality is allowed.
						if (qualifiedBaseQty.compareTo(baseQty) > 0) {
							String msg = ResManager.loadKDString("物料明细第{0}行：合格基本数量不能大于基本数量。",
									"InvInspectBillEditPlugin_4", "scmc-im-formplugin",
									new Object[] { Integer.valueOf(i + 1) });
							addErrorMessage(entity, msg);
						}
					}
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void checkInspectApi(DynamicObjectCollection billEntry, DynamicObject bizType, Set<Object> inspectIndexs) {
		List<Map<String, Object>> params = new ArrayList<Map<String, Object>>();
		Long bizTypeId = InspectionHelper.getBizTypeId(bizType.getString("number"));
		for (int i = 0; i < billEntry.size(); i++) {
			DynamicObject material = ((DynamicObject) billEntry.get(i)).getDynamicObject("material");
			DynamicObject inspOrg = ((DynamicObject) billEntry.get(i)).getDynamicObject("insporg");
			if ((material != null) && (inspOrg != null)) {
				Map<String, Object> paramMap = new HashMap<String, Object>();
				// The row index is sent as the id so that the returned indexes can be matched back
				// to rows in checkMaterial.
				paramMap.put("id", i);
				paramMap.put("materialId", material.getDynamicObject("masterid").getPkValue());
				paramMap.put("inspectOrgId", inspOrg.getPkValue());
				paramMap.put("bizType", bizTypeId);
				params.add(paramMap);
			}
		}
		// Lists.partition splits the list into consecutive sublists of at most 10000. For example,
		// 25000 rows become calls of 10000, 10000 and 5000, and the results of all calls are
		// merged into one set.
		List<List<Map<String, Object>>> partition = Lists.partition(params, BATCH_QUERY_SIZE);
		for (List<Map<String, Object>> list : partition) {
			inspectIndexs.addAll(InspectionHelper.calInspectForApi(list));
		}
	}
}
