// Stand-in for the host's event before a picker opens (source: the field editor): its list parameters can be narrowed, or the picker cancelled.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.FieldEdit;

public class BeforeF7SelectEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private final transient FormShowParameter formShowParameter;
	private boolean cancel;

	public BeforeF7SelectEvent(Object source, FormShowParameter formShowParameter) {
		super(source);
		this.formShowParameter = formShowParameter;
	}

	public FormShowParameter getFormShowParameter() {
		return formShowParameter;
	}

	public IDataEntityProperty getProperty() {
		return ((FieldEdit) getSource()).getProperty();
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
