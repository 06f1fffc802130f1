// Stand-in for the host's parameters of a list to show: the bills' form, filters, selection.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class ListShowParameter extends FormShowParameter {

	private String billFormId;
	private boolean multiSelect;
	private Object[] selectedRows;
	private final ListFilterParameter listFilterParameter = new ListFilterParameter();

	public String getBillFormId() {
		return billFormId;
	}

	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
	}

	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	/** Whether the list opens as a picker (the runner shows both alike). */
	public void setLookUp(boolean lookUp) {
	}

	public void setSelectedRows(Object[] selectedRows) {
		this.selectedRows = selectedRows;
	}

	public ListFilterParameter getListFilterParameter() {
		return listFilterParameter;
	}

	@Override
	public Map<String, Object> describe() {
		Map<String, Object> d = super.describe();
		d.put("billFormId", billFormId);
		List<String> filters = new ArrayList<>();
		if (listFilterParameter.getFilter() != null) {
			filters.add(String.valueOf(listFilterParameter.getFilter()));
		}
		for (QFilter f : listFilterParameter.getQFilters()) {
			filters.add(String.valueOf(f));
		}
		if (!filters.isEmpty()) {
			d.put("filters", filters);
		}
		if (multiSelect) {
			d.put("multiSelect", true);
		}
		if (selectedRows != null) {
			d.put("selectedRows", Arrays.asList(selectedRows));
		}
		return d;
	}
}
