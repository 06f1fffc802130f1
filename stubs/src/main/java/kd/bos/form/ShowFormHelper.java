// Stand-in for the host's helper that builds show parameters.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

	/** A list of the bills of an entity, to pick from. */
	public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
		ListShowParameter p = new ListShowParameter();
		p.setFormId("bos_listf7");
		p.setBillFormId(formId);
		p.setMultiSelect(isMultiSelect);
		p.setLookUp(true);
		p.getOpenStyle().setShowType(ShowType.Modal);
		return p;
	}
}
