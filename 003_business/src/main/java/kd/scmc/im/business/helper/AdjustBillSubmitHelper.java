/*
 * Compares a conversion bill's before entry with its after entry field by field. Reference fields
 * are compared by primary key, decimals by value and dates by instant, and blank strings count as
 * empty.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 形态转换单提交：转换前分录与转换后分录（字段名加后缀 1）的比较
 */
public class AdjustBillSubmitHelper {

	/**
	 * 转换后分录的任一字段（fieldKey + "1"）与转换前分录不同即为有修改
	 */
	public static boolean hasChange(DynamicObject entry, DynamicObject afterEntry, String... fieldKeys) {
		for (String key : fieldKeys) {
			// Field "qty" on the before entry is compared with "qty1" on the after entry; the
			// first difference returns true, and passing no keys means no change.
			if (!isSame(entry.get(key), afterEntry.get(key + "1"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 两个基础资料是否为同一条（按主键；都为空也算相同）
	 */
	public static boolean compareTo(DynamicObject material, DynamicObject subMaterial) {
		return isSame(material, subMaterial);
	}

	private static boolean isSame(Object before, Object after) {
		before = normalize(before);
		after = normalize(after);
		if (before == null || after == null) {
			// Both empty counts as the same; only one empty counts as different.
			return before == after;
		}
		if (before instanceof BigDecimal && after instanceof BigDecimal) {
			// compareTo ignores scale, so 1.0 and 1.00 are the same.
			return ((BigDecimal) before).compareTo((BigDecimal) after) == 0;
		}
		if (before instanceof Date && after instanceof Date) {
			return ((Date) before).getTime() == ((Date) after).getTime();
		}
		return before.equals(after);
	}

	/** 基础资料取主键（辅助属性等无主键的取其值），空串视为空 */
	private static Object normalize(Object value) {
		if (value instanceof DynamicObject) {
			DynamicObject obj = (DynamicObject) value;
			Object pk = obj.getPkValue();
			// A reference with no real pk (null or "0") that has a value property, such as an
			// auxiliary property, is compared by that value.
			value = (pk == null || "0".equals(pk.toString())) && obj.containsProperty("value") ? obj.get("value") : pk;
		}
		if (value instanceof String && ((String) value).trim().isEmpty()) {
			return null;
		}
		return value;
	}
}
