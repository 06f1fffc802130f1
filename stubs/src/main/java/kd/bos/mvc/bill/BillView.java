// Stand-in for the host's view of a bill form.
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormLayout;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView {

	public BillView(FormShowParameter parameter, DynamicObject data, FormView parent) {
		super(parameter, data, parent);
	}

	@Override
	protected AbstractFormDataModel createModel(DynamicObject data, FormLayout layout) {
		return new BillModel(data, layout);
	}

	/** The form itself as a control: its key is the form id. */
	public Control getRootControl() {
		Control root = new Control();
		root.setKey(getFormId());
		root.setView(this);
		return root;
	}
}
