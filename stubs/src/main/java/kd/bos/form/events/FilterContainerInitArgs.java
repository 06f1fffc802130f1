// Stand-in for the host's event where a list plug-in sets up the filter panel's columns.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {

	private static final long serialVersionUID = 1L;
	private final transient Map<String, FilterColumn> columns = new LinkedHashMap<>();

	public FilterContainerInitArgs(Object source) {
		super(source);
	}

	/** The panel's column of a field (every field of the list has one). */
	public FilterColumn getFilterColumn(String fieldName) {
		return columns.computeIfAbsent(fieldName, FilterColumn::new);
	}

	/** Host: the columns the plug-in touched. */
	public Map<String, FilterColumn> getFilterColumns() {
		return columns;
	}
}
