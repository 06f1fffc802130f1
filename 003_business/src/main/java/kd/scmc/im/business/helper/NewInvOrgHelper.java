/*
 * Lists organizations that have a started warehouse setup, and narrows them to those the current
 * user may view. getHasPermissionAndStartedInvOrg asks the permission service once for the user's
 * authorized orgs under the inventory view. It then filters getStartedInvOrgs and returns each
 * org's id, number and name as text.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 已启用库存的组织：有已启用（startstatus = "B"）仓库设置 im_warehousesetup 的库存组织
 */
public class NewInvOrgHelper {

	/** 库存组织视图 */
	private static final String INV_VIEW = "05";

	/** 查看权限项 */
	private static final String VIEW_PERM_ITEM = "47150e89000000ac";

	/**
	 * 每个已启用库存的组织一条（取其第一条已启用的仓库设置，"org" 为组织）
	 */
	public static List<DynamicObject> getStartedInvOrgs() {
		DynamicObject[] setups = BusinessDataServiceHelper.load("im_warehousesetup", "id,org,startstatus",
				new QFilter("startstatus", "=", "B").toArray());
		// LinkedHashMap keeps load order while deduplicating by org, so an org with several
		// started setups appears once, with its first setup.
		Map<Object, DynamicObject> orgToSetup = new LinkedHashMap<>(16);
		for (DynamicObject setup : setups) {
			DynamicObject org = setup.getDynamicObject("org");
			if (org != null) {
				orgToSetup.putIfAbsent(org.getPkValue(), setup);
			}
		}
		// Returns setup objects rather than orgs; callers read "org" from each one.
		return new ArrayList<>(orgToSetup.values());
	}

	/**
	 * 当前用户在应用 appId 的单据 formId 上有查看权限、且已启用库存的组织：id、number、name 都为文本
	 */
	public static List<Map<String, String>> getHasPermissionAndStartedInvOrg(String formId, String appId) {
		HasPermOrgResult perm = PermissionServiceHelper.getAuthorizedBizOrg(RequestContext.get().getCurrUserId(),
				INV_VIEW, appId, formId, VIEW_PERM_ITEM);
		List<Map<String, String>> result = new ArrayList<>(16);
		for (DynamicObject started : getStartedInvOrgs()) {
			DynamicObject org = started.getDynamicObject("org");
			// All-org permission skips the per-org check; otherwise the org id must be in the
			// authorized set.
			if (!perm.hasAllOrgPerm() && !perm.getHasPermOrgs().contains(org.getLong("id"))) {
				continue;
			}
			Map<String, String> orgData = new HashMap<>(4);
			// Every value is a string, so id 100 becomes "100".
			orgData.put("id", String.valueOf(org.getPkValue()));
			orgData.put("number", org.getString("number"));
			orgData.put("name", org.getString("name"));
			result.add(orgData);
		}
		return result;
	}
}
