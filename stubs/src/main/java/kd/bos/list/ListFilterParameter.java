// Stand-in for the host's filter of a shown list: its filters and its main filter.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

	private List<QFilter> qfilters = new ArrayList<>();
	private QFilter filter;

	public List<QFilter> getQFilters() {
		return qfilters;
	}

	public void setQFilters(List<QFilter> qfilters) {
		this.qfilters = new ArrayList<>(qfilters);
	}

	public QFilter getFilter() {
		return filter;
	}

	public void setFilter(QFilter filter) {
		this.filter = filter;
	}
}
