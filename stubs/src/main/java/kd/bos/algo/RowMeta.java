// Stand-in for the platform's row layout: the field names of a data set, looked up in any case.
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {

	private final String[] fields;

	public RowMeta(String[] fields) {
		this.fields = fields.clone();
	}

	public String[] getFieldNames() {
		return fields.clone();
	}

	public int getFieldIndex(String field) {
		int i = indexOf(field);
		if (i < 0) {
			throw new IllegalArgumentException("No field '" + field + "' in " + Arrays.toString(fields));
		}
		return i;
	}

	/** Host extra: the index of a field, or -1. */
	public int indexOf(String field) {
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].equalsIgnoreCase(field)) {
				return i;
			}
		}
		return -1;
	}
}
