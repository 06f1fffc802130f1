// Stand-in for the host's multi-select reference field editor.
package kd.bos.form.field;

import kd.bos.mvc.form.FormView;

public class MulBasedataEdit extends BasedataEdit {

	/** The business function the picker's orgs must have (the runner's pickers are not narrowed by it). */
	public void setOrgFuncId(String orgFuncId) {
	}

	/** Opens the picker as a person's click on the field's button would. */
	public void click() {
		if (view instanceof FormView) {
			((FormView) view).selectF7(key, -1);
		}
	}
}
