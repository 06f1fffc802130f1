// Stand-in for the host's event where a list plug-in sets the list's filters.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private final transient List<QFilter> qfilters = new ArrayList<>();
	private transient List<QFilter> basedataCoreQFilters = new ArrayList<>();

	public SetFilterEvent(Object source) {
		super(source);
	}

	public List<QFilter> getQFilters() {
		return qfilters;
	}

	public List<QFilter> getBasedataCoreQFilters() {
		return basedataCoreQFilters;
	}

	public void setBasedataCoreQFilters(List<QFilter> filters) {
		this.basedataCoreQFilters = new ArrayList<>(filters);
	}
}
