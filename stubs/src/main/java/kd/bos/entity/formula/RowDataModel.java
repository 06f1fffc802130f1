// Stand-in for the platform's row data model: one entry row (with its bill's header) that a formula reads and writes.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class RowDataModel {

	private final String entryName;
	private DynamicObject rowContext;

	public RowDataModel(String entryName, MainEntityType mainType) {
		this.entryName = entryName;
	}

	public void setRowContext(DynamicObject rowContext) {
		this.rowContext = rowContext;
	}

	/**
	 * A field of the row; a field the row lacks is read from the objects holding it (the entry row
	 * of a sub-entry, then the bill header). A dotted key goes through references and may start
	 * with the entry name.
	 */
	public Object getValue(String key) {
		String[] path = key.split("\\.");
		int start = path.length > 1 && path[0].equals(entryName) ? 1 : 0;
		Object holder = rowContext;
		while (holder instanceof DynamicObject && !((DynamicObject) holder).containsProperty(path[start])) {
			holder = ((DynamicObject) holder).getParent();
		}
		if (!(holder instanceof DynamicObject)) {
			return null;
		}
		Object v = holder;
		for (int i = start; i < path.length; i++) {
			if (!(v instanceof DynamicObject)) {
				return null;
			}
			v = ((DynamicObject) v).get(path[i]);
		}
		return v;
	}

	/** Sets a field of the row. */
	public void setValue(String key, Object value) {
		rowContext.set(key, value);
	}
}
