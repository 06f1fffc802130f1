// Stand-in for the host's column of a list's filter panel: its field and preset values.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterColumn {

	private final String fieldName;
	private List<String> defaultValues = new ArrayList<>();

	public FilterColumn(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public List<String> getDefaultValues() {
		return defaultValues;
	}

	public void setDefaultValues(List<String> defaultValues) {
		this.defaultValues = new ArrayList<>(defaultValues);
	}
}
