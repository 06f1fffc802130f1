package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 已启用库存的组织：有已启用（startstatus = "B"）仓库设置 im_warehousesetup 的库存组织
 */
public class NewInvOrgHelper {

	/**
	 * 每个已启用库存的组织一条（取其第一条已启用的仓库设置，"org" 为组织）
	 */
	public static List<DynamicObject> getStartedInvOrgs() {
		DynamicObject[] setups = BusinessDataServiceHelper.load("im_warehousesetup", "id,org,startstatus",
				new QFilter("startstatus", "=", "B").toArray());
		Map<Object, DynamicObject> orgToSetup = new LinkedHashMap<>(16);
		for (DynamicObject setup : setups) {
			DynamicObject org = setup.getDynamicObject("org");
			if (org != null) {
				orgToSetup.putIfAbsent(org.getPkValue(), setup);
			}
		}
		return new ArrayList<>(orgToSetup.values());
	}

	/**
	 * 当前用户有权限（权限均放行）且已启用库存的组织：id、number、name 都为文本
	 */
	public static List<Map<String, String>> getHasPermissionAndStartedInvOrg(String formId, String appId) {
		List<Map<String, String>> result = new ArrayList<>(16);
		for (DynamicObject started : getStartedInvOrgs()) {
			DynamicObject org = started.getDynamicObject("org");
			Map<String, String> orgData = new HashMap<>(4);
			orgData.put("id", String.valueOf(org.getPkValue()));
			orgData.put("number", org.getString("number"));
			orgData.put("name", org.getString("name"));
			result.add(orgData);
		}
		return result;
	}
}
