/*
 * Recomputes an entry's secondary-unit quantity from its base quantity, using the
 * base-to-secondary rate cached by BillUnitAndQtytHelper.getUnitRateConv.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.enums.PrecisionAccountEnum;

/**
 * 库存单据分录数量计算
 */
public class InvBillCalcHelper {

	/**
	 * 按基本数量换算辅助数量：qtyunit2nd = baseqty 由基本单位换成辅助单位（按辅助单位精度）；没有辅助单位时不算
	 *
	 * @param cacheMap 换算率缓存，见 BillUnitAndQtytHelper.getUnitRateConv
	 */
	public static void entryAuxptyQtyCalc(DynamicObject entry, String entityKey, Map<String, String> cacheMap) {
		DynamicObject unit2nd = entry.getDynamicObject("unit2nd");
		DynamicObject baseUnit = entry.getDynamicObject("baseunit");
		DynamicObject material = MaterialHelper.getMaterialByMatBiz(entry.getDynamicObject("material"));
		// A missing secondary unit, base unit or material leaves qtyunit2nd unchanged.
		if (unit2nd == null || baseUnit == null || material == null) {
			return;
		}
		BigDecimal rate = BillUnitAndQtytHelper.getUnitRateConv((Long) material.getPkValue(),
				(Long) baseUnit.getPkValue(), (Long) unit2nd.getPkValue(), cacheMap);
		// With no conversion the cached rate is 0, so qtyunit2nd becomes 0. Base 24 at rate 0.5
		// gives 12 before scaling to the secondary unit's precision.
		BigDecimal qty2nd = entry.getBigDecimal("baseqty").multiply(rate).setScale(unit2nd.getInt("precision"),
				PrecisionAccountEnum.getEnumByVal(unit2nd.getInt("precisionaccount")));
		entry.set("qtyunit2nd", qty2nd);
	}
}
