// Stand-in for the host's list plug-in base: the list's selected rows and the list events.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

	public ListSelectedRowCollection getSelectedRows() {
		return ((ListView) getView()).getSelectedRows();
	}

	public void setFilter(SetFilterEvent e) {
	}

	public void filterContainerInit(FilterContainerInitArgs args) {
	}
}
