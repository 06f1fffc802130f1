/*
 * Normalizes a material reference to the master material object.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 物料业务信息（库存信息等）与物料主数据
 */
public class MaterialHelper {

	/**
	 * 物料业务信息对应的物料主数据（masterid）；传入的已是物料主数据时原样返回
	 */
	public static DynamicObject getMaterialByMatBiz(DynamicObject matBiz) {
		if (matBiz == null) {
			return null;
		}
		// The entity name is checked rather than a field, so a master material is returned as is.
		if ("bd_material".equals(matBiz.getDataEntityType().getName())) {
			return matBiz;
		}
		// Any other entity type is read through its masterid reference.
		return matBiz.getDynamicObject("masterid");
	}
}
