/*
 * Checks the out and in organizations on transfer-out bills whose billcretype is "1". The first
 * such bill in the batch triggers a lookup of the current user's permitted, started inventory
 * orgs, which is stored in a field for the rest of the call. If that list is empty, no org checks
 * run. Otherwise checkOrg applies the rule chosen by transtype and returns a map holding
 * "isSuccess" and, on failure, "errMsg".
 */
package kd.scmc.im.validator.improt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.im.business.helper.NewInvOrgHelper;

public class TransOutImptValidator extends AbstractValidator {

	private static final String BILLCRETYPE_IMPORT = "1";

	private List<Long> hasPermissionOrgs = new ArrayList<>();

	@Override
	public void validate() {
		// 校验导入的数据属性
		boolean permissionLoaded = false;
		for (int i = 0; i < this.dataEntities.length; i++) {
			ExtendedDataEntity dataEntity = this.dataEntities[i];
			DynamicObject billObj = dataEntity.getDataEntity();
			String billCreType = billObj.getString("billcretype");
			if (!BILLCRETYPE_IMPORT.equals(billCreType)) {
				continue;
			} else {
				// Permitted orgs are loaded once, for the first import bill in the batch.
				if (!permissionLoaded) {
					permissionLoaded = true;
					RequestContext requestContext = RequestContext.get();
					String currUserId = requestContext.getUserId();
					List<Long> userOrgs = getHasPermissionOrgs("im_transoutbill", this.getValidateContext().getBillEntityType().getAppId())
							.get(currUserId);
					hasPermissionOrgs = userOrgs == null ? new ArrayList<>() : userOrgs;
				}
				// An empty permission list skips the bill without any error.
				if (hasPermissionOrgs.isEmpty()) {
					continue;
				}
				String transType = billObj.getString("transtype");
				DynamicObject org = billObj.getDynamicObject("org");
				DynamicObject inOrg = billObj.getDynamicObject("inorg");
				// Empty orgs are left to the host's must-input check.
				if (org == null || inOrg == null) {
					continue;
				}
				Map<String, Object> checkOrgResult = checkOrg(org, inOrg, transType);
				// The unchecked cast is sound because every return path of checkOrg puts
				// "isSuccess".
				boolean isSuccess = (Boolean) checkOrgResult.get("isSuccess");
				if (!isSuccess) {
					String errMsg = String.valueOf(checkOrgResult.get("errMsg"));
					this.addErrorMessage(dataEntity, errMsg);
				}
			}
		}
	}

	/**
	 * 检校出库组织、入库组织是否合法
	 * 
	 * @param org       出库组织
	 * @param inOrg     入库组织
	 * @param transType 调拨类型
	 * @return 返回结果集
	 */
	private Map<String, Object> checkOrg(DynamicObject org, DynamicObject inOrg, String transType) {
		// Any transType other than "A", including null, follows the cross-organization rules.
		Map<String, Object> checkResult = new HashMap<>();
		Long orgId = org.getLong("id");
		String orgNum = org.getString("number");
		Long inOrgId = inOrg.getLong("id");
		String inOrgNum = inOrg.getString("number");
		if ("A".equals(transType)) { // 组织内
			if (!orgId.equals(inOrgId)) {
				String errMsg = String.format(
						ResManager.loadKDString("组织内调拨的出库组织%1s必须与入库组织%2s保持一致。",
								"TransOutImptValidator_0", "scmc-im-opplugin"),
						orgNum, inOrgNum);
				checkResult.put("isSuccess", false);
				checkResult.put("errMsg", errMsg);
				return checkResult;
			}
		} else { // 组织间
			if (orgId.equals(inOrgId)) {
				String errMsg = String.format(
						ResManager.loadKDString("组织内调拨的出库组织%1s与入库组织%2s不能相同。",
								"TransOutImptValidator_1", "scmc-im-opplugin"),
						orgNum, inOrgNum);
				checkResult.put("isSuccess", false);
				checkResult.put("errMsg", errMsg);
				return checkResult;
			}
			// The allowed in-orgs are the permitted orgs minus the out org; e.g. with permitted
			// [1, 2, 3] and out org 1, in org 2 passes and in org 4 is rejected.
			List<Long> inCrossOrgs = new ArrayList<>();
			for (Long pOrgId : hasPermissionOrgs) {
				if (pOrgId.equals(orgId)) {
					continue;
				}
				// 在允许范围内是否存在入库组织
				inCrossOrgs.add(pOrgId);
			}
			if (!inCrossOrgs.contains(inOrgId)) {
				String errMsg = String.format(ResManager.loadKDString(
						"跨组织调拨时入库组织%s输入有误，请输入与出库组织不同且有权限的库存组织。",
						"TransOutImptValidator_2", "scmc-im-opplugin"),
						inOrgNum);
				checkResult.put("isSuccess", false);
				checkResult.put("errMsg", errMsg);
				return checkResult;
			}
		}
		checkResult.put("isSuccess", true);
		return checkResult;
	}

	/**
	 * 获取当前用户所有具备权限且启用了的库存组织
	 * 
	 * @param formId 业务表单
	 * @param appId  应用
	 * @return 返回具备权限的库存组织
	 */
	public static Map<String, List<Long>> getHasPermissionOrgs(String formId, String appId) {
		// The result holds at most one key, the current user's id, so callers read it back with
		// that same id.
		RequestContext requestContext = RequestContext.get();
		String currUserId = requestContext.getUserId();
		Map<String, List<Long>> userToPermissOrgs = new HashMap<>();
		// Each entry's "id" string is parsed with Long.valueOf; duplicate ids from the helper are
		// kept.
		List<Map<String, String>> hasPermissionOrgs = NewInvOrgHelper.getHasPermissionAndStartedInvOrg(formId, appId);
		if (hasPermissionOrgs != null && !hasPermissionOrgs.isEmpty()) {
			for (Map<String, String> orgData : hasPermissionOrgs) {
				if (!userToPermissOrgs.containsKey(currUserId)) {
					userToPermissOrgs.put(currUserId, new ArrayList<Long>(10));
				}
				Long pOrgId = Long.valueOf(orgData.get("id"));
				userToPermissOrgs.get(currUserId).add(pOrgId);
			}
			return userToPermissOrgs;
		}
		// A null or empty helper result yields an empty map, which validate turns into an empty
		// list.
		return new HashMap<>();
	}

}
