package kd.scmc.im.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ArrayUtils {

	/**
	 * Maps the objects by the value at the key path (a property, or a dotted path through
	 * references such as warehouse.id). Objects with the same key collapse to the last one; objects
	 * without a value at the path are left out.
	 */
	public static Map<Object, DynamicObject> getDynamicObjectMap(String keyPath, DynamicObject[] objs) {
		// Insertion order is kept. A repeated key takes the later object but keeps the position of
		// its first appearance.
		Map<Object, DynamicObject> map = new LinkedHashMap<>();
		if (objs == null) {
			return map;
		}
		// split takes a regex, so the dot is escaped: "warehouse.id" gives warehouse, then id.
		String[] path = keyPath.split("\\.");
		for (DynamicObject obj : objs) {
			Object value = obj;
			for (String prop : path) {
				// A null or non-object value partway along ends the walk with null, so the object
				// is left out instead of failing.
				if (!(value instanceof DynamicObject)) {
					value = null;
					break;
				}
				value = ((DynamicObject) value).get(prop);
			}
			if (value != null) {
				map.put(value, obj);
			}
		}
		return map;
	}
}
