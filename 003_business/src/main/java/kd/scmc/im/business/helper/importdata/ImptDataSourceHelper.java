/*
 * Gathers in bulk the reference data that import checks need. This covers usable payment terms,
 * settlement types and tax rates, supplier contacts, and the inventory schemes allowed per bill
 * and business type. It also covers organization relations across the inventory, purchase and
 * accounting views, departments, ready warehouses, usable materials, operator groups and auxiliary
 * property settings. Many per-key methods put an entry for each requested key even when nothing
 * matches.
 */
package kd.scmc.im.business.helper.importdata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.scmc.im.business.helper.AuxQtyAndUnitHelper;
import kd.scmc.im.business.helper.BizTypeHelper;

/**
 * 单据导入校验所需的数据：按批查出，供校验器缓存
 */
public class ImptDataSourceHelper {

	/** 库存组织视图 */
	private static final String INV_VIEW = "05";
	/** 采购组织视图 */
	private static final String PUR_VIEW = "04";
	/** 核算组织视图 */
	private static final String ACCOUNT_VIEW = "10";

	private static final String BOS_ORG = "bos_org";

	/** 库存事务（完整） */
	public static DynamicObject cacheInvScheme(Object invSchemeId) {
		return BusinessDataServiceHelper.loadSingleFromCache(invSchemeId, "im_invscheme");
	}

	/** 可用的付款条件，按id */
	public static Map<Object, DynamicObject> cachePayCondition() {
		return loadUsable("bd_paycondition");
	}

	/** 可用的结算方式，按id */
	public static Map<Object, DynamicObject> cacheSettleType() {
		return loadUsable("bd_settlementtype");
	}

	/** 可用的税率，按id */
	public static Map<Object, DynamicObject> cacheTaxRateId() {
		return loadUsable("bd_taxrate");
	}

	/** 供应商的联系人（id、supplierid 为供应商id），按联系人id */
	public static Map<Object, DynamicObject> cacheProviderLinkMan(Set<Long> supplierIds) {
		Map<Object, DynamicObject> result = new HashMap<>(16);
		// A null or empty supplier set returns an empty map without querying. Each contact is
		// keyed by its own id, not by its supplier.
		if (supplierIds == null || supplierIds.isEmpty()) {
			return result;
		}
		for (DynamicObject linkMan : QueryServiceHelper.query("bd_supplierlinkman", "id,supplierid",
				new QFilter("supplierid", "in", supplierIds).toArray())) {
			result.put(linkMan.get("id"), linkMan);
		}
		return result;
	}

	/**
	 * 单据.业务类型（如 "im_purinbill.123"）可用的库存事务：库存事务的业务类型为该业务类型、单据（billformid）为空或为该单据且未禁用
	 */
	public static Map<String, List<Long>> getBillBizTypeToInvSchemes(Set<String> billBizTypeKeys) {
		Map<String, List<Long>> result = new HashMap<>(billBizTypeKeys.size());
		for (String key : billBizTypeKeys) {
			// The key is split at the last dot, so a form id that contains dots stays whole. For
			// example, "im_purinbill.123" gives bill key "im_purinbill" and business type 123.
			// Each key must contain a dot followed by a numeric id.
			int dot = key.lastIndexOf('.');
			String billKey = key.substring(0, dot);
			Long bizTypeId = Long.valueOf(key.substring(dot + 1));
			List<Long> schemeIds = new ArrayList<>(8);
			// Schemes whose enable is "0" are left out, and every other enable value passes.
			QFilter filter = new QFilter("biztype", "=", bizTypeId).and("enable", "!=", "0");
			for (DynamicObject scheme : QueryServiceHelper.query("im_invscheme", "id,billformid", filter.toArray())) {
				String billFormId = scheme.getString("billformid");
				if (billFormId.isEmpty() || billFormId.equals(billKey)) {
					schemeIds.add(scheme.getLong("id"));
				}
			}
			result.put(key, schemeIds);
		}
		return result;
	}

	/** 单据（billformid）的各单据类型可用的业务类型 */
	public static Set<Long> getBizTypes(String billKey) {
		Set<Long> result = new LinkedHashSet<>(16);
		// Business types are collected across all bill types of the form. The linked set removes
		// ids shared by several bill types and keeps the order in which they were first seen.
		for (DynamicObject billType : QueryServiceHelper.query("bos_billtype", "id",
				new QFilter("billformid", "=", billKey).toArray())) {
			List<Long> ids = BizTypeHelper.getBizTypeIds(billType.get("id"), billKey);
			result.addAll(ids);
		}
		return result;
	}

	/**
	 * 单据的参与方，取自其库存事务的 transceivertype（"0" 本方、"1" 出方，其他为双方）
	 *
	 * @param invschemeToBills 库存事务id -> 单据id
	 */
	public static Map<Long, String> getBillToTransceiver(Map<Long, List<Long>> invschemeToBills) {
		Map<Long, String> result = new HashMap<>(16);
		// When no scheme is given, an empty result is returned without querying.
		if (invschemeToBills.isEmpty()) {
			return result;
		}
		for (DynamicObject scheme : QueryServiceHelper.query("im_invscheme", "id,transceivertype",
				new QFilter("id", "in", invschemeToBills.keySet()).toArray())) {
			// Each bill listed under the scheme gets the scheme's transceivertype text as it is. A
			// bill listed under two schemes keeps whichever scheme row comes last.
			for (Long billId : invschemeToBills.get(scheme.getLong("id"))) {
				result.put(billId, scheme.getString("transceivertype"));
			}
		}
		return result;
	}

	/** 组织 */
	public static DynamicObject getBosOrgs(Long orgId) {
		return BusinessDataServiceHelper.loadSingleFromCache(orgId, BOS_ORG);
	}

	/** 货主组织 */
	public static DynamicObject getDefaultOwner(Object ownerId) {
		// A null owner id returns null without going to the cache.
		return ownerId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(ownerId, BOS_ORG);
	}

	/** 组织所属的核算组织（公司）id；没有时为 null */
	public static Long getCompanyByOrg(Long orgId) {
		Map<String, Object> company = OrgUnitServiceHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
		Object id = company == null ? null : company.get("id");
		// The company id may come back as any numeric type or as text, so it is turned into a Long
		// through its string form.
		return id == null ? null : Long.valueOf(String.valueOf(id));
	}

	/**
	 * 物料可用的单位：基本单位与固定换算的单位
	 *
	 * @param materialToBaseUnit 物料（主数据）id -> 基本单位id
	 */
	public static Map<Long, Set<Long>> getFixedConvertTypeUnits(Map<Long, Long> materialToBaseUnit) {
		Map<Long, Set<Long>> result = new HashMap<>(materialToBaseUnit.size());
		Map<Long, List<Long>> units = AuxQtyAndUnitHelper.getAssistMUListResult(
				new ArrayList<>(materialToBaseUnit.keySet()), "1");
		// Unit lists come back keyed by material id. A material with no list, or with a null base
		// unit, contributes fewer ids, and a material with neither maps to an empty set.
		for (Map.Entry<Long, Long> entry : materialToBaseUnit.entrySet()) {
			Set<Long> unitIds = new HashSet<>(8);
			if (entry.getValue() != null) {
				unitIds.add(entry.getValue());
			}
			if (units.get(entry.getKey()) != null) {
				unitIds.addAll(units.get(entry.getKey()));
			}
			result.put(entry.getKey(), unitIds);
		}
		return result;
	}

	/** 库存组织相关的采购组织（含自身是采购组织时） */
	public static Map<Long, List<Long>> getInvToPurOrgs(Set<Long> invOrgIds) {
		Map<Long, List<Long>> result = new HashMap<>(invOrgIds.size());
		for (Long orgId : invOrgIds) {
			// Each organization maps to a list copy of its related purchase organizations, which
			// may be empty.
			result.put(orgId, new ArrayList<>(relatedOrgs(orgId, INV_VIEW, PUR_VIEW)));
		}
		return result;
	}

	/**
	 * 采购组织服务的需求（库存）组织：采购组织id -> 组织id列表，采购组织id + "_tag" -> 是否有需求组织（有时取第一个为默认）
	 */
	public static Map<Object, Object> getPurToReqOrgs1(Set<Long> purOrgIds) {
		Map<Object, Object> result = new HashMap<>(purOrgIds.size() * 2);
		for (Long purOrgId : purOrgIds) {
			List<Long> reqOrgIds = new ArrayList<>(relatedOrgs(purOrgId, PUR_VIEW, INV_VIEW));
			// The purchase organization is removed from its own list. The "_tag" entry is true
			// only when another organization remains. For example, purchase org 5 related to {5,
			// 8} gives [8] and "5_tag" true. Keys mix Long ids and String tag keys.
			reqOrgIds.remove(purOrgId);
			result.put(purOrgId, reqOrgIds);
			result.put(purOrgId + "_tag", !reqOrgIds.isEmpty());
		}
		return result;
	}

	/** 组织的核算组织类型货主：所属公司与相关的核算组织 */
	public static Map<Long, List<Object>> getOrgToAccountOwners(Set<Long> orgIds) {
		Map<Long, List<Object>> result = new HashMap<>(orgIds.size());
		for (Long orgId : orgIds) {
			// This method and getOrgToSettleOrgs both use the same account-organization set. Here
			// it is copied to a list, and there it is kept as a set.
			result.put(orgId, new ArrayList<Object>(accountOrgs(orgId)));
		}
		return result;
	}

	/** 组织的结算组织：所属公司与相关的核算组织 */
	public static Map<Object, Set<Long>> getOrgToSettleOrgs(Set<Long> orgIds) {
		Map<Object, Set<Long>> result = new HashMap<>(orgIds.size());
		for (Long orgId : orgIds) {
			result.put(orgId, accountOrgs(orgId));
		}
		return result;
	}

	/** 组织可用的（已审核、可用）客户，只查 customerId 这一个 */
	public static Map<Object, DynamicObject> getOrgToCustomer(Long orgId, Object customerId) {
		return loadOrgBaseData("bd_customer", orgId, customerId);
	}

	/** 组织可用的（已审核、可用）供应商，只查 supplierId 这一个 */
	public static Map<Object, DynamicObject> getOrgToSupplier(Long orgId, Object supplierId) {
		return loadOrgBaseData("bd_supplier", orgId, supplierId);
	}

	/** 组织的部门：其下的行政组织 */
	public static Map<Long, List<Long>> getOrgToDepts1(Set<Long> orgIds) {
		// Default departments are gathered into a throwaway map here, so only the department lists
		// are returned.
		return getOrgToDepts(orgIds, new HashMap<Long, Long>(orgIds.size()));
	}

	/**
	 * 组织的部门：其下的行政组织（组织自身是行政组织时也算）；每个组织的第一个部门放入 orgToDefDept（已有的不变）
	 */
	public static Map<Long, List<Long>> getOrgToDepts(Set<Long> orgIds, Map<Long, Long> orgToDefDept) {
		Map<Long, List<Long>> result = new HashMap<>(orgIds.size());
		for (Long orgId : orgIds) {
			Set<Long> deptIds = new LinkedHashSet<>(
					OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList(orgId), true));
			deptIds.addAll(OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
					OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), orgId, true));
			List<Long> depts = new ArrayList<>(deptIds);
			result.put(orgId, depts);
			if (!depts.isEmpty() && orgToDefDept != null) {
				// putIfAbsent keeps any default the caller already set, and an organization with
				// no departments gets no default.
				orgToDefDept.putIfAbsent(orgId, depts.get(0));
			}
		}
		return result;
	}

	/**
	 * 组织可用的物料：库存组织 -> 其中在该组织可用范围内有物料库存信息的物料（主数据id）
	 */
	public static Map<Long, Set<Long>> getOrgToMasterData(Map<Long, Set<Long>> orgToMaterials) {
		Map<Long, Set<Long>> result = new HashMap<>(orgToMaterials.size());
		for (Map.Entry<Long, Set<Long>> entry : orgToMaterials.entrySet()) {
			Set<Long> masterIds = new HashSet<>(16);
			// One query per organization combines its material ids with that organization's
			// base-data scope filter, so a material outside the scope is left out. Every
			// organization still gets a set, which may be empty.
			QFilter filter = new QFilter("masterid", "in", entry.getValue());
			for (DynamicObject info : QueryServiceHelper.query("bd_materialinventoryinfo", "masterid", new QFilter[] {
					filter, BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", entry.getKey()) })) {
				masterIds.add(info.getLong("masterid"));
			}
			result.put(entry.getKey(), masterIds);
		}
		return result;
	}

	/**
	 * 组织可用的某类业务组（bd_operatorgroup，可用）：业务组id -> 其有效业务员（分录）id
	 */
	public static Map<Long, Set<Long>> getOrgToOperatorGroup(Long orgId, String operatorGrpType) {
		Map<Long, Set<Long>> result = new HashMap<>(16);
		// Only groups of the requested type whose enable is "1" and that fall inside the
		// organization's base-data scope are loaded. Entry ids of invalid rows are left out, so a
		// group with no valid rows maps to an empty set.
		QFilter filter = new QFilter("operatorgrouptype", "=", operatorGrpType).and("enable", "=", "1");
		DynamicObject[] groups = BusinessDataServiceHelper.load("bd_operatorgroup",
				"id,entryentity.id,entryentity.invalid", new QFilter[] { filter,
						BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgId) });
		for (DynamicObject group : groups) {
			Set<Long> operators = new HashSet<>(16);
			for (DynamicObject operator : group.getDynamicObjectCollection("entryentity")) {
				if (!operator.getBoolean("invalid")) {
					operators.add(operator.getLong("id"));
				}
			}
			result.put((Long) group.getPkValue(), operators);
		}
		return result;
	}

	/** 组织下已启用且已初始化（startstatus、initstatus 为 "B"）的仓库 */
	public static Map<Long, Set<Long>> getOrgToWarehouses(Set<Long> orgIds) {
		Map<Long, Set<Long>> result = new HashMap<>(orgIds.size());
		for (Long orgId : orgIds) {
			// Every requested organization starts with an empty set, so one with no ready
			// warehouse still appears.
			result.put(orgId, new HashSet<Long>(8));
		}
		QFilter filter = new QFilter("org", "in", orgIds).and("startstatus", "=", "B").and("initstatus", "=", "B");
		for (DynamicObject setup : QueryServiceHelper.query("im_warehousesetup", "org,warehouse", filter.toArray())) {
			Long orgId = setup.getLong("org");
			// Rows for organizations that were not requested are ignored.
			if (result.get(orgId) != null) {
				result.get(orgId).add(setup.getLong("warehouse"));
			}
		}
		return result;
	}

	/**
	 * 物料的辅助属性设置：materialToAuxptySize 物料id -> 辅助属性个数，materialToAuxSetup 物料id -> 每个辅助属性
	 * {auxpty 辅助属性id, flexfield 辅助属性标识（无则编码）, mustinput 是否必录}
	 */
	public static Map<String, Object> getMaterialToAuxptys(Set<Long> materialIds) {
		Map<Long, Integer> sizeMap = new HashMap<>(materialIds.size());
		Map<Long, List<Map<String, Object>>> setupMap = new HashMap<>(materialIds.size());
		// An empty id set skips the load but still returns both maps, empty.
		if (!materialIds.isEmpty()) {
			DynamicObject[] materials = BusinessDataServiceHelper.load("bd_material", "id,auxptyentry",
					new QFilter("id", "in", materialIds).toArray());
			for (DynamicObject material : materials) {
				List<Map<String, Object>> setups = new ArrayList<>(8);
				for (DynamicObject row : material.getDynamicObjectCollection("auxptyentry")) {
					DynamicObject auxpty = row.getDynamicObject("auxpty");
					Map<String, Object> setup = new HashMap<>(4);
					setup.put("auxpty", auxpty == null ? null : auxpty.getPkValue());
					String flexField = auxpty == null ? "" : auxpty.getString("flexfield");
					// When flexfield is blank, the property's number is used instead. A row with
					// no property gets a null auxpty and an empty flexfield, and the size map
					// still counts that row.
					setup.put("flexfield", flexField.isEmpty() && auxpty != null ? auxpty.getString("number") : flexField);
					setup.put("mustinput", row.getBoolean("mustinput"));
					setups.add(setup);
				}
				sizeMap.put((Long) material.getPkValue(), setups.size());
				setupMap.put((Long) material.getPkValue(), setups);
			}
		}
		Map<String, Object> result = new HashMap<>(2);
		result.put("materialToAuxptySize", sizeMap);
		result.put("materialToAuxSetup", setupMap);
		return result;
	}

	/** 组织的核算组织：所属公司及与之相关的核算组织 */
	private static Set<Long> accountOrgs(Long orgId) {
		Set<Long> ids = new LinkedHashSet<>(8);
		// The company comes first, then the related accounting-view organizations. The linked set
		// keeps a company that is also related only once, in first place.
		Long company = getCompanyByOrg(orgId);
		if (company != null) {
			ids.add(company);
		}
		// The relation is always read from the inventory view, whatever kind of organization orgId
		// is.
		ids.addAll(relatedOrgs(orgId, INV_VIEW, ACCOUNT_VIEW));
		return ids;
	}

	/** 组织（视图 fromView）与视图 toView 的相关组织，两个方向的关系都算；组织自身属于 toView 时也算 */
	private static Set<Long> relatedOrgs(Long orgId, String fromView, String toView) {
		// Results of the forward call come first, then those of the reverse call, with duplicates
		// dropped.
		Set<Long> ids = new LinkedHashSet<>(OrgUnitServiceHelper.getAllToOrg(fromView, toView, orgId, true));
		ids.addAll(OrgUnitServiceHelper.getFromOrgs(fromView, orgId, toView, false));
		return ids;
	}

	/** 组织可用范围内、已审核且可用的基础资料中id为 id 的一条 */
	private static Map<Object, DynamicObject> loadOrgBaseData(String entity, Long orgId, Object id) {
		// The id, audited-status and enable filters narrow the result to at most one record, and
		// the scope filter limits it to what the organization can see.
		QFilter filter = new QFilter("id", "=", id).and("status", "=", "C").and("enable", "=", "1");
		return BusinessDataServiceHelper.loadFromCache(entity, "id,number,name,status,enable",
				new QFilter[] { filter, BaseDataServiceHelper.getBaseDataFilter(entity, orgId) });
	}

	/** 未禁用的基础资料，按id */
	private static Map<Object, DynamicObject> loadUsable(String entity) {
		// Anything except enable "0" counts as usable. The whole table is loaded, with no
		// organization scope.
		return BusinessDataServiceHelper.loadFromCache(entity, new QFilter("enable", "!=", "0").toArray());
	}
}
