/*
 * Resolves the accounting organization for a business organization, falling back to the
 * organization's company, and loads the result from the bos_org cache.
 */
package kd.scmc.im.common.mdc.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 业务组织对应的核算组织（货主）。
 */
public class AccountOrgHelper {

	/** 核算组织视图 */
	private static final String ACCOUNT_VIEW = "10";

	/**
	 * 组织（viewType 视图下）委托的核算组织，本身是核算组织时为其本身；没有委托关系时取其所属公司。
	 */
	public static DynamicObject getAccountByOrg(Long orgId, String viewType) {
		// A null or zero id means there is no organization, so this returns null before any
		// service call.
		if (orgId == null || orgId == 0L) {
			return null;
		}
		List<Long> accounts = OrgUnitServiceHelper.getAllToOrg(viewType, ACCOUNT_VIEW, orgId, true);
		// Only the first delegated accounting organization is used when several are returned.
		Object accountId = accounts.isEmpty() ? null : accounts.get(0);
		if (accountId == null) {
			Map<String, Object> company = OrgUnitServiceHelper.getCompanyByOrg(orgId, Boolean.TRUE, Boolean.TRUE);
			accountId = company == null ? null : company.get("id");
		}
		// Returns null when neither a delegation nor a company is found.
		return accountId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(accountId, "bos_org");
	}
}
