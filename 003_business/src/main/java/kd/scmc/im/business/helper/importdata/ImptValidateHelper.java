/*
 * Runs static field checks on imported bill data. Each public check takes resolved base data from
 * a bill or entry, plus lookup sets the caller has prepared, such as allowed dept, warehouse,
 * location, owner or supplier ids. It returns a ValidateResult that stays valid when the check
 * passes, and gets one localized message when it fails. Most checks let an empty optional value
 * pass, while the scheme check by id list, the inventory type and status checks and the owner
 * check fail on null. Private helpers resolve messages, turn primary keys into Long and read the
 * enable flag. The lot, shelf-life and tax-rate checks also write to the entry they check.
 */
package kd.scmc.im.business.helper.importdata;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scmc.im.business.helper.MaterialHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.business.pojo.ValidateResult;

/**
 * 单据导入的字段校验：每个校验返回一个结果，通过时为有效的空结果
 */
public class ImptValidateHelper {

	/**
	 * Project name passed with every message key to ResManager, so all texts of this class resolve
	 * within one resource project.
	 */
	private static final String PROJECT = "scmc-im-business";

	/**
	 * Inclusive upper bound for quantities and prices (thirteen nines), used by inRange.
	 */
	private static final BigDecimal MAX_VALUE = new BigDecimal("9999999999999");

	/**
	 * Counted as String.length of each language's text, so 255 characters pass and 256 fail.
	 */
	private static final int COMMENT_MAX_LENGTH = 255;

	/**
	 * Compared with String.length of the lot number, so exactly 50 characters pass.
	 */
	private static final int LOT_MAX_LENGTH = 50;

	/** 备注（多语言）每种语言不超过 255 个字符 */
	public static ValidateResult checkComment(Map<String, String> commentData) {
		ValidateResult result = new ValidateResult();
		if (commentData == null) {
			return result;
		}
		for (String comment : commentData.values()) {
			// Null texts are skipped, and the loop stops at the first over-long language, so the
			// result holds one message even when several languages are too long.
			if (comment != null && comment.length() > COMMENT_MAX_LENGTH) {
				result.setErrValResult(msg("备注不能超过255个字符。", 0));
				break;
			}
		}
		return result;
	}

	/** 业务类型须是单据类型可用的且未禁用 */
	public static ValidateResult checkBizType(List<Long> bizTypes, DynamicObject bizType, DynamicObject billType) {
		ValidateResult result = new ValidateResult();
		if (bizType == null) {
			return result;
		}
		// A null list of allowed types fails every filled-in biz type. The availability test comes
		// first, so a type that is both unlisted and disabled reports only the first message.
		if (bizTypes == null || !bizTypes.contains(bizType.getPkValue())) {
			result.setErrValResult(String.format(msg("编码为%1$s的业务类型不是单据类型%2$s可用的业务类型。", 1),
					bizType.getString("number"), billType == null ? "" : billType.getString("number")));
		} else if (isDisabled(bizType)) {
			result.setErrValResult(String.format(msg("编码为%s的业务类型已禁用。", 2), bizType.getString("number")));
		}
		return result;
	}

	/** 库存事务的业务类型须为单据的业务类型，且未禁用 */
	public static ValidateResult checkInvSchemes(DynamicObject invScheme, Long bizTypeId) {
		ValidateResult result = new ValidateResult();
		if (invScheme == null) {
			return result;
		}
		DynamicObject schemeBizType = invScheme.getDynamicObject("biztype");
		// Both keys are compared as strings, so a pk of 100L and a bizTypeId of 100 match whatever
		// their boxed types. A scheme without a biz type never matches.
		boolean match = schemeBizType != null && String.valueOf(schemeBizType.getPkValue()).equals(String.valueOf(bizTypeId));
		if (!match || isDisabled(invScheme)) {
			result.setErrValResult(String.format(msg("编码为%s的库存事务与单据的业务类型不匹配或禁用。", 3),
					invScheme.getString("number")));
		}
		return result;
	}

	/** 库存事务必录，且须在单据业务类型可用的库存事务中 */
	public static ValidateResult checkInvSchemes(DynamicObject invScheme, List<Long> invSchemeIds) {
		ValidateResult result = new ValidateResult();
		// Unlike the overload above, an empty scheme fails here. Message index 3 is reused so both
		// overloads show the same mismatch text.
		if (invScheme == null) {
			result.setErrValResult(msg("库存事务不能为空。", 4));
		} else if (invSchemeIds == null || !invSchemeIds.contains(invScheme.getPkValue())) {
			result.setErrValResult(String.format(msg("编码为%s的库存事务与单据的业务类型不匹配或禁用。", 3),
					invScheme.getString("number")));
		}
		return result;
	}

	/** 库存部门（dept）须是库存组织（org）的部门；depts 为 null 时只查部门是否可用 */
	public static ValidateResult checkDept(DynamicObject bill, List<Long> depts) {
		return checkOrgDept(bill, depts, "org", "dept", "编码为%1$s的库存组织下不存在库管部门%2$s。", 5);
	}

	/** 采购部门须是采购组织的部门 */
	public static ValidateResult checkPurDept(DynamicObject bill, List<Long> depts, String purOrgKey, String purDeptKey) {
		return checkOrgDept(bill, depts, purOrgKey, purDeptKey, "编码为%1$s的采购组织下不存在采购部门%2$s。", 6);
	}

	/** 业务部门（bizdept）须是业务组织（bizorg）的部门 */
	public static ValidateResult checkBizDept(DynamicObject bill, List<Long> depts) {
		return checkOrgDept(bill, depts, "bizorg", "bizdept", "编码为%1$s的业务组织下不存在部门%2$s。", 7);
	}

	/**
	 * 业务组与业务员：库存组（KCZ）查 operatorgroup、operator，其他查 bizoperatorgroup、bizoperator。业务组须可用，业务员须在其业务组
	 * （没填业务组时在任一可用业务组）中
	 */
	public static ValidateResult checkOperator(String operatorGrpType, DynamicObject bill,
			Map<Long, Set<Long>> operatorGroupMapping) {
		ValidateResult result = new ValidateResult();
		// Any group type other than KCZ, including null, reads the biz operator group and biz
		// operator fields.
		boolean isInv = "KCZ".equals(operatorGrpType);
		DynamicObject group = bill.getDynamicObject(isInv ? "operatorgroup" : "bizoperatorgroup");
		DynamicObject operator = bill.getDynamicObject(isInv ? "operator" : "bizoperator");
		// With no mapping, every filled-in group is unavailable, and an operator without a group
		// is found in none.
		Map<Long, Set<Long>> mapping = operatorGroupMapping == null ? new HashMap<Long, Set<Long>>(0) : operatorGroupMapping;
		// Group availability is tested first and returns at once, so the operator is never checked
		// against an unavailable group.
		if (group != null && !mapping.containsKey(toLong(group.getPkValue()))) {
			result.setErrValResult(String.format(msg("编码为%s的业务组不可用。", 8), group.getString("number")));
			return result;
		}
		if (operator == null) {
			return result;
		}
		Long operatorId = toLong(operator.getPkValue());
		boolean found = false;
		if (group != null) {
			// The containsKey test above means this group id is a key of the mapping.
			found = mapping.get(toLong(group.getPkValue())).contains(operatorId);
		} else {
			// Without a group, the operator may belong to any available group. For mapping {1:{5},
			// 2:{7}}, operator 7 is found through group 2.
			for (Set<Long> operators : mapping.values()) {
				found = found || operators.contains(operatorId);
			}
		}
		if (!found) {
			result.setErrValResult(String.format(msg("编码为%s的业务员不在可用的业务组中。", 9), operator.getString("number")));
		}
		return result;
	}

	/** 启用辅助属性的物料须录入完整的辅助属性（值的个数等于物料的辅助属性个数） */
	public static ValidateResult checkAuxpty(DynamicObject entry, DynamicObject materialInfo, Map<String, Object> auxptyData) {
		ValidateResult result = new ValidateResult();
		// Delegates with the size map read from auxptyData and no setup map. Only isSuccess and
		// errMsg are carried over, so the stop and skip flags are dropped here.
		Map<String, Object> check = checkAuxpty(entry, auxptyData, sizeMap(auxptyData), null);
		if (!(boolean) check.get("isSuccess")) {
			result.setErrValResult(String.valueOf(check.get("errMsg")));
		}
		return result;
	}

	/**
	 * 同上，结果为：isSuccess 是否通过，errMsg 错误，isPBreak 是否停止该单据的分录校验（没录辅助属性时），isNext 是否跳过该单据
	 */
	public static Map<String, Object> checkAuxpty(DynamicObject entry, Map<String, Object> proKeyToAuxInfo,
			Map<Long, Integer> materialToAuxptySize, Map<Long, List<Map<String, Object>>> materialToAuxSetup) {
		// Starts as a pass. Only the failing branches below change the flags.
		Map<String, Object> result = new HashMap<>(4);
		result.put("isSuccess", Boolean.TRUE);
		result.put("isPBreak", Boolean.FALSE);
		result.put("isNext", Boolean.FALSE);
		DynamicObject materialInfo = entry.getDynamicObject("material");
		// Materials without aux properties, and entries with no material, pass. isEnableAuxpty
		// resolves the master material before reading the flag.
		if (!isEnableAuxpty(materialInfo)) {
			return result;
		}
		DynamicObject material = MaterialHelper.getMaterialByMatBiz(materialInfo);
		DynamicObject auxpty = entry.getDynamicObject("auxpty");
		// A missing aux value sets all three flags, telling the caller to stop this bill's entry
		// checks and skip the bill.
		if (auxpty == null) {
			result.put("isSuccess", Boolean.FALSE);
			result.put("isPBreak", Boolean.TRUE);
			result.put("isNext", Boolean.TRUE);
			result.put("errMsg", String.format(msg("编码为%s的物料启用了辅助属性，请填写辅助属性值。", 10), material.getString("number")));
			return result;
		}
		// Without a size entry for the material the count is not compared, so any value passes.
		Integer size = materialToAuxptySize == null ? null : materialToAuxptySize.get(toLong(material.getPkValue()));
		String value = auxpty.getString("value");
		// Counts the top-level keys of the JSON object in value. For {"a":1,"b":2} and a size of
		// 3, the material is reported incomplete, and this failure leaves isPBreak and isNext
		// false.
		int count = value.trim().isEmpty() ? 0 : JSON.parseObject(value).size();
		if (size != null && count < size) {
			result.put("isSuccess", Boolean.FALSE);
			result.put("errMsg", String.format(msg("编码为%s的物料辅助属性未录入完整。", 11), material.getString("number")));
		}
		return result;
	}

	/** 单位须是物料的基本单位或与之固定换算的单位 */
	public static ValidateResult checkUnit(Set<Long> fixedConvUnits, Long unitId) {
		ValidateResult result = new ValidateResult();
		// A null set fails every unit.
		if (fixedConvUnits == null || !fixedConvUnits.contains(unitId)) {
			result.setErrValResult(msg("计量单位不是物料的基本单位或与基本单位固定换算的单位。", 12));
		}
		return result;
	}

	/** 仓库须已审核、可用，且是库存组织下已初始化的仓库（期初单据不查后者） */
	public static ValidateResult checkWarehouse(DynamicObject entry, Set<Long> warehouseIds, DynamicObject org,
			boolean isInitBill, String warehouseField) {
		ValidateResult result = new ValidateResult();
		DynamicObject warehouse = entry.getDynamicObject(warehouseField);
		if (warehouse == null) {
			return result;
		}
		String warehouseNum = warehouse.getString("number");
		// A disabled warehouse, or one not in status C, fails first. Only warehouses that pass
		// this reach the org check, which initial bills skip.
		if (isDisabled(warehouse) || !"C".equals(warehouse.getString("status"))) {
			result.setErrValResult(String.format(msg("编码为%s的仓库不可用，请检查仓库是否已审核。", 13), warehouseNum));
		} else if (!isInitBill && (warehouseIds == null || !warehouseIds.contains(toLong(warehouse.getPkValue())))) {
			result.setErrValResult(String.format(msg("编码为%1$s的仓库不是库存组织%2$s下已初始化的仓库。", 14), warehouseNum,
					org == null ? "" : org.getString("number")));
		}
		return result;
	}

	/** 仓位须属于仓库（仓库未启用仓位时不能录仓位） */
	public static ValidateResult checkLocation(DynamicObject entry, DynamicObject warehouse, String locationField) {
		// Loads this one warehouse's location ids through WarehouseHelper into a one-entry map.
		// The overload below takes a prepared map that can cover many warehouses.
		if (warehouse == null) {
			return new ValidateResult();
		}
		Map<Long, Set<Long>> whIdToLocationIds = new HashMap<>(1);
		whIdToLocationIds.put(toLong(warehouse.getPkValue()),
				new HashSet<Long>(WarehouseHelper.getLocationIds(warehouse.getPkValue())));
		return checkLocation(entry, warehouse, locationField, whIdToLocationIds);
	}

	/**
	 * 同上，仓库的仓位取自 whIdToLocationIdsMap（仓库id -> 仓位id）
	 *
	 * @param locationField 分录的仓位字段（可带 ".id"）
	 */
	public static ValidateResult checkLocation(DynamicObject entry, DynamicObject warehouse, String locationField,
			Map<Long, Set<Long>> whIdToLocationIdsMap) {
		ValidateResult result = new ValidateResult();
		// Strips a trailing .id, so "location.id" reads the location object held in "location".
		String field = locationField.endsWith(".id") ? locationField.substring(0, locationField.length() - 3) : locationField;
		DynamicObject location = entry.getDynamicObject(field);
		if (warehouse == null || location == null) {
			return result;
		}
		// A location on a warehouse without location management fails before any id lookup.
		if (!warehouse.getBoolean("isopenlocation")) {
			result.setErrValResult(String.format(msg("编码为%s的仓库未启用仓位管理，不能录入仓位。", 15), warehouse.getString("number")));
			return result;
		}
		// A null map, or a warehouse missing from it, fails every filled-in location.
		Set<Long> locationIds = whIdToLocationIdsMap == null ? null : whIdToLocationIdsMap.get(toLong(warehouse.getPkValue()));
		if (locationIds == null || !locationIds.contains(toLong(location.getPkValue()))) {
			result.setErrValResult(String.format(msg("编码为%1$s的仓位不属于编码为%2$s的仓库。", 16), location.getString("number"),
					warehouse.getString("number")));
		}
		return result;
	}

	/** 启用批号的物料批号不超过 50 个字符；未启用批号的清空批号 */
	public static ValidateResult checkLotNumber(DynamicObject entry) {
		ValidateResult result = new ValidateResult();
		// When the material has no lot management, or there is no material, the lot number is
		// blanked in the entry and the check passes.
		if (!isEnableLot(entry.getDynamicObject("material"))) {
			entry.set("lotnumber", "");
			return result;
		}
		String lotNumber = entry.getString("lotnumber");
		// Exactly 50 characters pass and 51 fail.
		if (lotNumber.length() > LOT_MAX_LENGTH) {
			result.setErrValResult(msg("批号不能超过50个字符。", 17));
		}
		return result;
	}

	/** 保质期管理的物料生产日期不能晚于到期日期；未启用保质期管理的清空两个日期 */
	public static ValidateResult checkProduceDateAndExpiryDate(DynamicObject entry) {
		ValidateResult result = new ValidateResult();
		// Both dates are cleared in the entry when the material's stock info has no shelf-life
		// management.
		if (!isEnableShelflifeMgr(entry.getDynamicObject("material"))) {
			entry.set("producedate", null);
			entry.set("expirydate", null);
			return result;
		}
		Date produceDate = entry.getDate("producedate");
		Date expiryDate = entry.getDate("expirydate");
		// Equal dates pass because after is strict, and a missing date skips the comparison.
		if (produceDate != null && expiryDate != null && produceDate.after(expiryDate)) {
			result.setErrValResult(msg("生产日期不能大于到期日期。", 18));
		}
		return result;
	}

	/** 入库（出库）库存类型须在库存事务的入库（出库）库存类型范围内 */
	public static ValidateResult checkInvType(boolean isInUpdate, DynamicObject invType, DynamicObjectCollection invTypeEntry,
			String invSchemeNum) {
		ValidateResult result = new ValidateResult();
		// An empty type, or a scheme with no type rows, passes.
		if (invType == null || invTypeEntry == null || invTypeEntry.isEmpty()) {
			return result;
		}
		// isInUpdate picks the inbound column invtype, otherwise the outbound column outinvtype,
		// and also picks the message label below.
		String key = isInUpdate ? "invtype" : "outinvtype";
		for (DynamicObject row : invTypeEntry) {
			DynamicObject schemeType = row.getDynamicObject(key);
			// Primary keys are compared with equals, so a row only matches when both pks are equal
			// values of the same boxed type.
			if (schemeType != null && schemeType.getPkValue().equals(invType.getPkValue())) {
				return result;
			}
		}
		String name = isInUpdate ? msg("入库库存类型", 19) : msg("出库库存类型", 20);
		result.setErrValResult(String.format(msg("%1$s与编码为%2$s的库存事务不匹配。", 21), name, invSchemeNum));
		return result;
	}

	/** 库存类型必录且可用 */
	public static ValidateResult checkInvType(DynamicObject invType) {
		return checkRequiredBaseData(invType, msg("库存类型不能为空。", 22), msg("编码为%s的库存类型已禁用。", 23));
	}

	/** 库存状态必录且可用 */
	public static ValidateResult checkInvStatus(DynamicObject invStatus) {
		return checkRequiredBaseData(invStatus, msg("库存状态不能为空。", 24), msg("编码为%s的库存状态已禁用。", 25));
	}

	/** 客户、供应商类型的货主（保管者）须在组织的可用范围内 */
	public static ValidateResult checkSupplierOrCustomerOwner(String type, DynamicObject owner, DynamicObject org,
			List<Object> ownerIds, String message) {
		ValidateResult result = new ValidateResult();
		// Owner types other than supplier and customer pass here. bos_org owners are checked by
		// checkOwner.
		if (owner == null || (!"bd_supplier".equals(type) && !"bd_customer".equals(type))) {
			return result;
		}
		if (ownerIds == null || !ownerIds.contains(owner.getPkValue())) {
			result.setErrValResult(String.format(msg("编码为%1$s的%2$s不在组织%3$s的可用范围内或未审核、已禁用。", 26),
					owner.getString("number"), message, org == null ? "" : org.getString("number")));
		}
		return result;
	}

	/** 组织类型的货主须是组织的核算组织 */
	public static ValidateResult checkOwner(String ownerType, DynamicObject owner, DynamicObject org, List<Object> accOwners) {
		ValidateResult result = new ValidateResult();
		if (owner == null || !"bos_org".equals(ownerType)) {
			return result;
		}
		if (accOwners == null || !accOwners.contains(owner.getPkValue())) {
			result.setErrValResult(String.format(msg("库存组织%1$s下不存在编码为%2$s的核算组织类型货主，请检查该货主数据。", 27),
					org == null ? "" : org.getString("number"), owner.getString("number")));
		}
		return result;
	}

	/**
	 * 货主必录：组织类型的货主须是库存组织的核算组织或需求组织（采购入库单）所属公司，客户、供应商类型的货主须可用
	 */
	public static ValidateResult checkOwner(DynamicObject bill, String ownerType, DynamicObject owner, DynamicObject reqOrg,
			DynamicObject org, List<Object> accountOwners, String billType) {
		ValidateResult result = new ValidateResult();
		if (owner == null) {
			result.setErrValResult(msg("货主不能为空。", 28));
			return result;
		}
		if ("bos_org".equals(ownerType)) {
			// An org owner that equals the company looked up for the demand org passes at once.
			// Otherwise it must be an accounting owner of the inventory org.
			boolean isReqOrgOwner = reqOrg != null
					&& owner.getPkValue().equals(ImptDataSourceHelper.getCompanyByOrg(toLong(reqOrg.getPkValue())));
			if (!isReqOrgOwner) {
				return checkOwner(ownerType, owner, org, accountOwners);
			}
		} else if (isDisabled(owner)) {
			result.setErrValResult(String.format(msg("编码为%s的货主已禁用。", 29), owner.getString("number")));
		}
		return result;
	}

	/** 数量、辅助数量在 0 至 9999999999999 之间 */
	public static ValidateResult checkQty(BigDecimal qty, BigDecimal qtyUnit2nd) {
		ValidateResult result = new ValidateResult();
		// Quantity is tested first, so when both are out of range only its message is given. Null
		// values pass.
		if (!inRange(qty)) {
			result.setErrValResult(msg("请输入取值范围为【0<=数量<=9999999999999】的数量", 30));
		} else if (!inRange(qtyUnit2nd)) {
			result.setErrValResult(msg("请输入取值范围为【0<=辅助数量<=9999999999999】的辅助数量", 31));
		}
		return result;
	}

	/** 单价在 0 至 9999999999999 之间 */
	public static ValidateResult checkPrice(BigDecimal price) {
		ValidateResult result = new ValidateResult();
		if (!inRange(price)) {
			result.setErrValResult(msg("请输入取值范围为【0<=单价<=9999999999999】的单价", 32));
		}
		return result;
	}

	/** 项目须已审核、可用 */
	public static ValidateResult checkProject(DynamicObject project) {
		ValidateResult result = new ValidateResult();
		// isUnaudited does not count a project with no status as unaudited.
		if (project != null && (isDisabled(project) || isUnaudited(project))) {
			result.setErrValResult(String.format(msg("编码为%s的项目不可用。", 33), project.getString("number")));
		}
		return result;
	}

	/** 税率须可用，通过时把税率值带到分录 taxrate */
	public static ValidateResult checkTaxRateId(DynamicObject bill, DynamicObject entry, Map<Object, DynamicObject> taxRateIdMapping) {
		ValidateResult result = new ValidateResult();
		DynamicObject taxRateId = entry.getDynamicObject("taxrateid");
		if (taxRateId == null) {
			return result;
		}
		// Looked up by the raw primary key, so the map's keys must be of the pk's type.
		DynamicObject taxRate = taxRateIdMapping == null ? null : taxRateIdMapping.get(taxRateId.getPkValue());
		if (taxRate == null) {
			result.setErrValResult(String.format(msg("编码为%s的税率不可用。", 34), taxRateId.getString("number")));
		} else {
			// On success the rate value is copied into the entry's taxrate field, so this check
			// changes the entry.
			entry.set("taxrate", taxRate.getBigDecimal("taxrate"));
		}
		return result;
	}

	/** 采购组织（bizorg）须与库存组织有业务关系 */
	public static ValidateResult checkBizOrg(DynamicObject bill, Map<Long, List<Long>> invToPurOrgs) {
		ValidateResult result = new ValidateResult();
		DynamicObject bizOrg = bill.getDynamicObject("bizorg");
		DynamicObject org = bill.getDynamicObject("org");
		// A missing org on either side, or a purchase org equal to the inventory org, passes
		// without a lookup.
		if (bizOrg == null || org == null || bizOrg.getPkValue().equals(org.getPkValue())) {
			return result;
		}
		List<Long> purOrgs = invToPurOrgs == null ? null : invToPurOrgs.get(toLong(org.getPkValue()));
		if (purOrgs == null || !purOrgs.contains(toLong(bizOrg.getPkValue()))) {
			result.setErrValResult(String.format(msg("采购组织%1$s与库存组织%2$s没有业务关系。", 35), bizOrg.getString("number"),
					org.getString("number")));
		}
		return result;
	}

	/** 供应商须在库存组织的可用范围内 */
	public static ValidateResult checkSupplier(DynamicObject bill, Map<Long, Set<Long>> orgAndSupIds) {
		ValidateResult result = new ValidateResult();
		DynamicObject supplier = bill.getDynamicObject("supplier");
		if (supplier == null) {
			return result;
		}
		DynamicObject org = bill.getDynamicObject("org");
		// A bill with no org is looked up under key 0.
		Set<Long> supplierIds = orgAndSupIds == null ? null : orgAndSupIds.get(org == null ? 0L : toLong(org.getPkValue()));
		if (supplierIds == null || !supplierIds.contains(toLong(supplier.getPkValue()))) {
			result.setErrValResult(String.format(msg("编码为%1$s的供应商不在组织%2$s的可用范围内或未审核、已禁用。", 36),
					supplier.getString("number"), org == null ? "" : org.getString("number")));
		}
		return result;
	}

	/** 结算方式须可用 */
	public static ValidateResult checkSettleType(DynamicObject bill, Map<Object, DynamicObject> settleTypeMapping) {
		return checkInMapping(bill.getDynamicObject("settletype"), settleTypeMapping, msg("编码为%s的结算方式不可用。", 37));
	}

	/** 付款条件须可用 */
	public static ValidateResult checkPayCondition(DynamicObject bill, Map<Object, DynamicObject> payConditionMapping) {
		return checkInMapping(bill.getDynamicObject("paycondition"), payConditionMapping, msg("编码为%s的付款条件不可用。", 38));
	}

	/** 分录的供货、开票、收货供应商须是组织可用的供应商 */
	public static ValidateResult checkEnableSupplier(DynamicObject supplier, String key, List<Object> supplierIds) {
		ValidateResult result = new ValidateResult();
		// A null id list fails every filled-in supplier.
		if (supplier == null || (supplierIds != null && supplierIds.contains(supplier.getPkValue()))) {
			return result;
		}
		// invoicesupplier and receivesupplier have their own labels, and any other key is labelled
		// as the supply supplier.
		String name = "invoicesupplier".equals(key) ? msg("开票供应商", 39)
				: "receivesupplier".equals(key) ? msg("收货供应商", 40) : msg("供货供应商", 41);
		result.setErrValResult(String.format(msg("%1$s编码为%2$s的供应商不可用。", 42), name, supplier.getString("number")));
		return result;
	}

	/** 需求组织须是采购组织自身或其服务的组织 */
	public static ValidateResult checkEntryReqOrg(DynamicObject bill, DynamicObject entry, Map<Object, Object> purOrgToReqOrgs,
			String purOrgKey, String reqOrgKey) {
		ValidateResult result = new ValidateResult();
		DynamicObject reqOrg = entry.getDynamicObject(reqOrgKey);
		DynamicObject purOrg = bill.getDynamicObject(purOrgKey);
		// A demand org equal to the purchase org counts as served by it and passes.
		if (reqOrg == null || purOrg == null || reqOrg.getPkValue().equals(purOrg.getPkValue())) {
			return result;
		}
		Object reqOrgIds = purOrgToReqOrgs == null ? null : purOrgToReqOrgs.get(purOrg.getPkValue());
		// The map value must be a Collection holding the demand org's pk. A missing or
		// non-collection value fails.
		if (!(reqOrgIds instanceof Collection) || !((Collection<?>) reqOrgIds).contains(reqOrg.getPkValue())) {
			result.setErrValResult(String.format(msg("需求组织%1$s不是采购组织%2$s服务的组织。", 43), reqOrg.getString("number"),
					purOrg.getString("number")));
		}
		return result;
	}

	/** 物料（库存信息或主数据）是否启用辅助属性 */
	public static boolean isEnableAuxpty(DynamicObject materialInfo) {
		DynamicObject material = MaterialHelper.getMaterialByMatBiz(materialInfo);
		// A null result from MaterialHelper counts as not enabled.
		return material != null && material.getBoolean("isuseauxpty");
	}

	/** 物料库存信息是否启用批号管理 */
	public static boolean isEnableLot(DynamicObject materialInfo) {
		return materialInfo != null && materialInfo.getBoolean("enablelot");
	}

	/** 物料库存信息是否启用保质期管理 */
	public static boolean isEnableShelflifeMgr(DynamicObject materialInfo) {
		return materialInfo != null && materialInfo.getBoolean("enableshelflifemgr");
	}

	/**
	 * Shared by the three dept checks. An empty dept passes and a disabled one fails. A dept
	 * outside depts fails only when depts is given. The org is read only to fill the message.
	 */
	private static ValidateResult checkOrgDept(DynamicObject bill, List<Long> depts, String orgKey, String deptKey,
			String message, int index) {
		ValidateResult result = new ValidateResult();
		DynamicObject dept = bill.getDynamicObject(deptKey);
		if (dept == null) {
			return result;
		}
		if (isDisabled(dept) || (depts != null && !depts.contains(toLong(dept.getPkValue())))) {
			DynamicObject org = bill.getDynamicObject(orgKey);
			result.setErrValResult(String.format(msg(message, index), org == null ? "" : org.getString("number"),
					dept.getString("number")));
		}
		return result;
	}

	/**
	 * Shared by the required inventory type and status checks. An empty value gets emptyMsg, and a
	 * disabled one gets disabledMsg filled with its number.
	 */
	private static ValidateResult checkRequiredBaseData(DynamicObject data, String emptyMsg, String disabledMsg) {
		ValidateResult result = new ValidateResult();
		if (data == null) {
			result.setErrValResult(emptyMsg);
		} else if (isDisabled(data)) {
			result.setErrValResult(String.format(disabledMsg, data.getString("number")));
		}
		return result;
	}

	/**
	 * An empty value passes. Otherwise its pk must be a key of mapping, and a null mapping fails.
	 */
	private static ValidateResult checkInMapping(DynamicObject data, Map<Object, DynamicObject> mapping, String message) {
		ValidateResult result = new ValidateResult();
		if (data != null && (mapping == null || !mapping.containsKey(data.getPkValue()))) {
			result.setErrValResult(String.format(message, data.getString("number")));
		}
		return result;
	}

	/**
	 * Reads the materialToAuxptySize entry of the import aux data. A null result, from a missing
	 * map or entry, turns off the count check.
	 */
	@SuppressWarnings("unchecked")
	private static Map<Long, Integer> sizeMap(Map<String, Object> auxptyData) {
		return auxptyData == null ? null : (Map<Long, Integer>) auxptyData.get("materialToAuxptySize");
	}

	/**
	 * Null passes. For example, 0 and 9999999999999 pass, while -0.01 and 10000000000000 fail.
	 */
	private static boolean inRange(BigDecimal value) {
		return value == null || (value.signum() >= 0 && value.compareTo(MAX_VALUE) <= 0);
	}

	/** 基础资料已禁用：enable 为 "0" 或 false */
	private static boolean isDisabled(DynamicObject data) {
		// Reads the enable field as a string, so only the texts 0 and false count as disabled.
		String enable = data.getString("enable");
		return "0".equals(enable) || "false".equals(enable);
	}

	/** 基础资料未审核：有数据状态且不为 C */
	private static boolean isUnaudited(DynamicObject data) {
		String status = data.getString("status");
		return !status.isEmpty() && !"C".equals(status);
	}

	/**
	 * Goes through the string form, so a Long, Integer or numeric String pk all become the same
	 * Long. Null becomes 0, and a non-numeric pk throws NumberFormatException.
	 */
	private static Long toLong(Object pk) {
		return pk == null ? Long.valueOf(0L) : Long.valueOf(String.valueOf(pk));
	}

	/**
	 * Resolves the text through ResManager under the key ImptValidateHelper_ plus index, with the
	 * Chinese text as the default.
	 */
	private static String msg(String text, int index) {
		return ResManager.loadKDString(text, "ImptValidateHelper_" + index, PROJECT);
	}
}
