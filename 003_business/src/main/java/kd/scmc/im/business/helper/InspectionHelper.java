/*
 * Quality inspection checks. getBizTypeId looks up a business type by number. calInspectForApi
 * filters API rows down to those that need inspection; it loads materials in one batch and caches
 * each inspection org's quality function check so each org is checked only once. checkNeedInspect
 * blocks unsubmitting bills whose inspection has already begun.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 质检
 */
public class InspectionHelper {

	/** 质检组织视图 */
	private static final String QUALITY_VIEW = "06";

	/**
	 * 编码为 bizTypeNumber 的业务类型id；没有时为 null
	 */
	public static Long getBizTypeId(String bizTypeNumber) {
		DynamicObject bizType = QueryServiceHelper.queryOne("bd_biztype", "id",
				new QFilter("number", "=", bizTypeNumber).toArray());
		return bizType == null ? null : bizType.getLong("id");
	}

	/**
	 * 可质检的行：参数每行 id（行标识）、materialId（物料主数据）、inspectOrgId、bizType；物料启用了检验（enableinspect）且
	 * 质检组织有质检职能（视图 "06"）的行可质检。返回可质检行的 id（文本）
	 */
	public static Set<Object> calInspectForApi(List<Map<String, Object>> params) {
		Set<Object> result = new HashSet<>(16);
		// Material ids are collected first so that materials load in one query rather than one per
		// row.
		Set<Object> materialIds = new HashSet<>(16);
		for (Map<String, Object> param : params) {
			materialIds.add(param.get("materialId"));
		}
		Map<Object, DynamicObject> materials = BusinessDataServiceHelper.loadFromCache("bd_material", "id,enableinspect",
				new QFilter("id", "in", materialIds).toArray());
		Map<Object, Boolean> inspectOrgs = new HashMap<>(16);
		for (Map<String, Object> param : params) {
			// The row's materialId is used as the map key as given, so it must match the material
			// primary key type or the row is skipped.
			DynamicObject material = materials.get(param.get("materialId"));
			Object inspectOrgId = param.get("inspectOrgId");
			// Rows with no material, with inspection disabled, or with no inspection org are not
			// returned.
			if (material == null || !material.getBoolean("enableinspect") || inspectOrgId == null) {
				continue;
			}
			Boolean isInspectOrg = inspectOrgs.get(inspectOrgId);
			if (isInspectOrg == null) {
				// The org id is parsed through its text form, so Long and String ids both work.
				// The result is cached per id as given.
				isInspectOrg = OrgUnitServiceHelper.checkOrgFunction(Long.valueOf(String.valueOf(inspectOrgId)),
						QUALITY_VIEW);
				inspectOrgs.put(inspectOrgId, isInspectOrg);
			}
			if (isInspectOrg) {
				// Returned ids are always strings, whatever type the caller passed; 1001L becomes
				// "1001".
				result.add(String.valueOf(param.get("id")));
			}
		}
		return result;
	}

	/**
	 * 撤销提交前校验：需检验（isinspect）的分录已开始检验（剩余检验基本数量少于基本数量）时不能撤销
	 */
	public static void checkNeedInspect(DynamicObject[] bills) {
		// Messages for all bills and rows are gathered before throwing, so a single exception
		// reports every blocked row.
		StringBuilder errors = new StringBuilder();
		for (DynamicObject bill : bills) {
			for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
				if (!entry.getBoolean("isinspect")) {
					continue;
				}
				BigDecimal leftBaseQty = entry.getBigDecimal("leftinspbaseqty");
				// A left inspection quantity below the base quantity means some of it has already
				// been inspected. With base 10, left 6 blocks the unsubmit, while left 10 passes.
				if (leftBaseQty.compareTo(entry.getBigDecimal("baseqty")) < 0) {
					errors.append(String.format(ResManager.loadKDString("单据%1$s第%2$s行物料已执行检验，不能撤销提交。",
							"InspectionHelper_0", "scmc-im-business"), bill.getString("billno"), entry.getInt("seq")))
							.append('\n');
				}
			}
		}
		if (errors.length() > 0) {
			// trim removes the trailing newline after the last message.
			throw new KDBizException(errors.toString().trim());
		}
	}
}
