package kd.scmc.im.utils;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class F7Utils {

	/** Adds the filter to the list the picker is about to show, keeping the filters already there. */
	public static void addF7Filter(BeforeF7SelectEvent e, QFilter filter) {
		// The cast holds only when the picker shows a list. Any other show parameter throws
		// ClassCastException.
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		showParameter.getListFilterParameter().getQFilters().add(filter);
	}
}
