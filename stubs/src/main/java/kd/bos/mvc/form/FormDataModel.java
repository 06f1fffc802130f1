// Stand-in for the host's data model of a plain (non-bill) form.
package kd.bos.mvc.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;

public class FormDataModel extends AbstractFormDataModel {

	public FormDataModel(DynamicObject data, FormLayout layout) {
		super(data, layout);
	}
}
