/*
 * Finds the default owner for an inventory organization by asking the org unit service for that
 * organization's company and reading the "id" entry of the returned map.
 */
package kd.scmc.im.business.helper;

import java.util.Map;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 货主
 */
public class OwnerHelper {

	/**
	 * 库存组织的默认货主：组织所属的核算组织（公司）id；没有时为 null
	 */
	public static Object getOwnerDefValue(Long orgId) {
		if (orgId == null) {
			return null;
		}
		Map<String, Object> company = OrgUnitServiceHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
		return company == null ? null : company.get("id");
	}
}
