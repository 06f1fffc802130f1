// Stand-in for the host's portal helper: opens the page of an application menu in a new tab.
package kd.bos.portal.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class OpenPageUtils {

	public static void openMenu(IFormView view, String menuId, String appId) {
		FormShowParameter p = new FormShowParameter();
		p.setFormId("bos_menu");
		p.setAppId(appId);
		p.setCustomParam("menuId", menuId);
		p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		view.showForm(p);
	}
}
