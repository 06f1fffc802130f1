/*
 * Looks up the multiple measurement unit rows of a material.
 */
package kd.scmc.im.common.mdc.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料的计量单位。
 */
public class MeasureUnitUtils {

	/**
	 * 物料的多计量单位（每行的 measureunitid 为一个可用单位）。
	 */
	public static DynamicObject[] getMeasureUnit(long materialId) {
		// Only the measureunitid field is loaded; a material with no rows gives an empty array.
		return BusinessDataServiceHelper.load("bd_multimeasureunit", "measureunitid",
				new QFilter[] {new QFilter("materialid", "=", materialId)});
	}
}
