// Stand-in for the host platform's application metadata: the menus of an application, read from the store.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class AppMetadataCache {

	/** The stored menus ({@code bos_appmenu}: appid, id, formid) of the application. */
	public static List<AppMenuInfo> getAppMenusInfoByAppId(String appId) {
		List<AppMenuInfo> menus = new ArrayList<>();
		for (DynamicObject m : Store.list("bos_appmenu")) {
			if (appId.equals(m.getString("appid"))) {
				menus.add(new AppMenuInfo(m.getString("id"), m.getString("formid")));
			}
		}
		return menus;
	}
}
