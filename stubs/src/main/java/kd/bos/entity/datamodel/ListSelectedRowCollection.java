// Stand-in for the host's selected rows of a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

	private static final long serialVersionUID = 1L;

	/** The bills' keys, each once, in selection order. */
	public Object[] getPrimaryKeyValues() {
		Set<Object> keys = new LinkedHashSet<>();
		for (ListSelectedRow row : this) {
			keys.add(row.getPrimaryKeyValue());
		}
		return keys.toArray();
	}
}
