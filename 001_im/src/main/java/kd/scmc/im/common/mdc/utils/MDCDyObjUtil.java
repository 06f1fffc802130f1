/*
 * Reduces a field value that may be a referenced object, a number or a numeric string to a long
 * id, with 0 standing for empty.
 */
package kd.scmc.im.common.mdc.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 取字段值中的主键：字段值可能是引用的对象，也可能已是主键。
 */
public class MDCDyObjUtil {

	/**
	 * 对象的主键，或主键值本身；为空时为 0。
	 */
	public static Long getDyObjId(Object value) {
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		// Example: " 42 " gives 42. "abc", a blank string, null and any other type all give 0, so
		// 0 does not tell a missing value from a bad one.
		if (value instanceof String && !((String) value).trim().isEmpty()) {
			try {
				return Long.valueOf(((String) value).trim());
			} catch (NumberFormatException e) {
				return 0L;
			}
		}
		return 0L;
	}

	/**
	 * 主键不为空也不为 0。
	 */
	public static boolean isNotEmptyId(Object value) {
		return getDyObjId(value) != 0L;
	}
}
