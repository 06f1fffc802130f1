/*
 * Converts quantities between units of measure using a conversion's numerator and denominator.
 * getDesQtyConv returns a rounded target quantity. getUnitRateConv returns a rate cached by
 * material and unit pair in a map the caller supplies. Both rely on getUnitRate, which gives 1 for
 * the same unit and null when the conversion is absent or zero.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.im.enums.PrecisionAccountEnum;

/**
 * 单据的计量单位换算
 */
public class BillUnitAndQtytHelper {

	/**
	 * 物料下 srcQty 个源单位换成目标单位的数量，按目标单位精度与舍入方式；没有换算关系时为 0
	 *
	 * @param material 物料（主数据）
	 */
	public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty,
			DynamicObject desUnit) {
		if (srcQty == null || srcUnit == null || desUnit == null) {
			return BigDecimal.ZERO;
		}
		// A null material is looked up as material id 0.
		Long materialId = material == null ? 0L : (Long) material.getPkValue();
		BigDecimal rate = getUnitRate(materialId, (Long) srcUnit.getPkValue(), (Long) desUnit.getPkValue());
		if (rate == null) {
			return BigDecimal.ZERO;
		}
		// The result is scaled to the target unit's precision, using the rounding mode mapped from
		// its precisionaccount value. For example, 7 boxes at rate 12 gives 84 before scaling.
		return srcQty.multiply(rate).setScale(desUnit.getInt("precision"),
				PrecisionAccountEnum.getEnumByVal(desUnit.getInt("precisionaccount")));
	}

	/**
	 * 1 个源单位折合多少目标单位，按 "物料_源单位_目标单位" 缓存在 cacheMap；没有换算关系时为 0
	 */
	public static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId,
			Map<String, String> cacheMap) {
		// The key is built by concatenation, so a null id appears as "null". The rate is stored as
		// plain text, and a missing conversion is cached as "0" so it is not looked up again.
		String key = materialId + "_" + srcUnitId + "_" + desUnitId;
		String cached = cacheMap == null ? null : cacheMap.get(key);
		if (cached != null) {
			return new BigDecimal(cached);
		}
		BigDecimal rate = getUnitRate(materialId, srcUnitId, desUnitId);
		rate = rate == null ? BigDecimal.ZERO : rate;
		if (cacheMap != null) {
			cacheMap.put(key, rate.toPlainString());
		}
		return rate;
	}

	private static BigDecimal getUnitRate(Long materialId, Long srcUnitId, Long desUnitId) {
		// The same unit short-circuits to a rate of 1 with no lookup.
		if (srcUnitId != null && srcUnitId.equals(desUnitId)) {
			return BigDecimal.ONE;
		}
		DynamicObject conv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
		if (conv == null) {
			return null;
		}
		BigDecimal numerator = conv.getBigDecimal("numerator");
		BigDecimal denominator = conv.getBigDecimal("denominator");
		// A zero numerator or denominator is treated as no conversion, which also keeps the
		// division below from dividing by zero.
		if (numerator.signum() == 0 || denominator.signum() == 0) {
			return null;
		}
		// The rate is numerator / denominator to 34 significant digits. For example, 12/1 gives 12
		// and 1/3 gives 0.3333….
		return numerator.divide(denominator, MathContext.DECIMAL128);
	}
}
