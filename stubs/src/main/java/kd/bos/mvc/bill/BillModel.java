// Stand-in for the host's data model of a bill form.
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.mvc.form.FormLayout;

public class BillModel extends AbstractFormDataModel {

	public BillModel(DynamicObject data, FormLayout layout) {
		super(data, layout);
	}

	/** True when the bill comes in through the web API rather than a person's form (the runner opens forms as a person). */
	public boolean isFromWebApi() {
		return false;
	}
}
