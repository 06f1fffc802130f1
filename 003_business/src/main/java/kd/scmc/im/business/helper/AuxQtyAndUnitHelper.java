/*
 * Builds, for each material, the list of unit ids a quantity may be entered in. The base unit
 * comes first (when set), followed by each unit linked to it by a stored conversion that belongs
 * to that material or to no material. All conversion rows are read once and rescanned for each
 * material.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料可用的计量单位
 */
public class AuxQtyAndUnitHelper {

	/**
	 * 各物料（主数据id）可用的计量单位：基本单位，及与基本单位有换算关系（bd_measureunitconv，物料自己的或通用的）的单位
	 *
	 * @param convertType 换算类型，"1" 固定换算（存有的换算关系都是固定换算）
	 */
	public static Map<Long, List<Long>> getAssistMUListResult(List<Long> materialIds, String convertType) {
		Map<Long, List<Long>> result = new HashMap<>(materialIds.size());
		if (materialIds.isEmpty()) {
			return result;
		}
		// Loads every conversion row with no filter, so the inner loop below scans all of them
		// once per material.
		DynamicObjectCollection convs = QueryServiceHelper.query("bd_measureunitconv", "material,srcunit,desunit", null);
		for (DynamicObject material : QueryServiceHelper.query("bd_material", "id,baseunit",
				new QFilter("id", "in", materialIds).toArray())) {
			Long materialId = material.getLong("id");
			Long baseUnitId = material.getLong("baseunit");
			List<Long> unitIds = new ArrayList<>(8);
			if (baseUnitId != 0L) {
				unitIds.add(baseUnitId);
			}
			for (DynamicObject conv : convs) {
				long convMaterial = conv.getLong("material");
				// A material of 0 marks a conversion shared by all materials. Rows owned by some
				// other material are skipped.
				if (convMaterial != 0L && convMaterial != materialId) {
					continue;
				}
				long src = conv.getLong("srcunit");
				long des = conv.getLong("desunit");
				// Only conversions that touch the base unit count, in either direction. With base
				// unit 10, a row 10→20 and a row 20→10 both add 20, while a row 20→30 adds
				// nothing.
				Long other = src == baseUnitId ? Long.valueOf(des) : (des == baseUnitId ? Long.valueOf(src) : null);
				// contains keeps each unit once, so the list holds no duplicates and stays in
				// first-seen order.
				if (other != null && !unitIds.contains(other)) {
					unitIds.add(other);
				}
			}
			result.put(materialId, unitIds);
		}
		return result;
	}
}
