// Stand-in for the platform's row helper: a row as a map or an array of its values.
package kd.bos.algo;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.impl.MemRow;

public final class RowUtil {

	private RowUtil() {
	}

	public static Map<String, Object> toMap(Row row) {
		MemRow r = (MemRow) row;
		String[] names = r.meta().getFieldNames();
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < names.length; i++) {
			map.put(names[i], r.values()[i]);
		}
		return map;
	}

	public static Object[] toArray(Row row) {
		return ((MemRow) row).values().clone();
	}
}
