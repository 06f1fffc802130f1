// Stand-in for the host's before-operation event of a form (source: the FormOperate); a plug-in may cancel it.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BeforeDoOperationEventArgs extends EventObject {

	private static final long serialVersionUID = 1L;
	private final transient ListSelectedRowCollection listSelectedData;
	private boolean cancel;

	public BeforeDoOperationEventArgs(Object source, ListSelectedRowCollection listSelectedData) {
		super(source);
		this.listSelectedData = listSelectedData == null ? new ListSelectedRowCollection() : listSelectedData;
	}

	/** The rows selected in a list when the operation runs there. */
	public ListSelectedRowCollection getListSelectedData() {
		return listSelectedData;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
