// Stand-in for the host platform's object helpers.
package kd.bos.dataentity.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class ObjectUtils {

	/** Null, an empty array, collection, map or string. */
	public static boolean isEmpty(Object o) {
		if (o == null) {
			return true;
		}
		if (o.getClass().isArray()) {
			return Array.getLength(o) == 0;
		}
		if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		}
		if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		return o instanceof CharSequence && ((CharSequence) o).length() == 0;
	}
}
