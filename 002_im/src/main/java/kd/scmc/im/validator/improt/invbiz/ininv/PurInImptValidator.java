/*
 * Validates imported purchase inbound bills. cacheData gathers orgs, suppliers, warehouses and
 * warehouse locations from every bill into the fields below. The check methods then test head and
 * entry fields against those caches and add results keyed by bill id. Some lookups are memoised
 * per id on demand, while the request-org and link-man maps load once from the id sets collected
 * in cacheHeadData and cacheEntryData. checkEntryReqOrg and checkEntrySettleOrg also fill an empty
 * request or settle org on the entry instead of only reporting it.
 */
package kd.scmc.im.validator.improt.invbiz.ininv;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.helper.importdata.ImptDataSourceHelper;
import kd.scmc.im.business.helper.importdata.ImptValidateHelper;
import kd.scmc.im.business.pojo.ValidateResult;
import kd.scmc.im.business.pojo.ValidateResultCollection;
import kd.scmc.im.consts.BigDecimalConstants;
import kd.scmc.im.enums.EnableStatusEnum;

/**
 * 
 * @Description 采购入库单导入校验器
 *
 */
public class PurInImptValidator extends InvInTplImptValidator {
	/**
	 * Provider supplier ids collected per entry; they are the key set for the one-time link-man
	 * load in getCacheProviderLinkMan.
	 */
	private Set<Long> providerSupplierIds = new HashSet<Long>(16);
	/**
	 * Loaded from the cached purchase org ids. For each purchase org pk it holds a list of request
	 * org ids, plus a Boolean under the key pk + "_tag", which checkEntryReqOrg reads.
	 */
	private Map<Object, Object> purOrgToReqOrgMapping = new HashMap<Object, Object>(16);
	/**
	 * Memo of ImptDataSourceHelper.getCompanyByOrg results per org id, null results included.
	 */
	private Map<Long, Long> purOrgToSettleOrgMapping = new HashMap<Long, Long>(16);
	/**
	 * Link men keyed by link-man pk; checkProviderLinkMan reads each value's "supplierid".
	 */
	private Map<Object, DynamicObject> cacheProviderLinkMan = new HashMap<Object, DynamicObject>(16);
	/**
	 * Memo of org objects by id, filled on demand by getBosOrgMap.
	 */
	private Map<Long, DynamicObject> bosOrgMap = new HashMap<Long, DynamicObject>(16);
	/**
	 * Settle orgs per inventory org; stays null until cacheOrgToSettleOrgMap runs.
	 */
	private Map<Object, Set<Long>> orgToSettleOrgMap;

	/**
	 * Warehouse id to the location ids on its entry rows, filled by cacheWhIdToLocationIds and
	 * passed to checkLocation.
	 */
	private Map<Long, Set<Long>> whIdToLocationIdsMap = new HashMap<>(64);

	/**
	 * Reads getOrgIds(), so it covers only the org ids collected before this call.
	 */
	public void cacheOrgToSettleOrgMap() {
		orgToSettleOrgMap = ImptDataSourceHelper.getOrgToSettleOrgs(getOrgIds());
	}

	/**
	 * Before the map is loaded this gives an empty set, but for an org missing from a loaded map
	 * it gives null, so callers such as checkAccOwner must handle null.
	 */
	public Set<Long> getOrgToSettleOrgMap(Long orgId) {
		Set<Long> result = new HashSet<Long>(16);
		if (orgToSettleOrgMap != null) {
			result = orgToSettleOrgMap.get(orgId);
		}
		return result;
	}

	/**
	 * containsKey rather than a null check means a null lookup result is memoised too, so each id
	 * is fetched at most once.
	 */
	public DynamicObject getBosOrgMap(Long id) {
		DynamicObject bosOrg;
		if (bosOrgMap.containsKey(id)) {
			bosOrg = bosOrgMap.get(id);
		} else {
			bosOrg = ImptDataSourceHelper.getBosOrgs(id);
			bosOrgMap.put(id, bosOrg);
		}
		return bosOrg;
	}

	/**
	 * Called per entry; repeated suppliers collapse in the set.
	 */
	protected void cacheProviderSupplierIds(DynamicObject entryObj) {
		DynamicObject providerSupplier = entryObj.getDynamicObject("providersupplier");
		if (providerSupplier != null) {
			providerSupplierIds.add((Long) providerSupplier.getPkValue());
		}
	}

	/**
	 * Loaded on first call; if the loaded map is empty, it is queried again on every call.
	 */
	protected Map<Object, Object> getPurOrgToReqOrgMapping() {
		if (purOrgToReqOrgMapping.isEmpty()) {
			purOrgToReqOrgMapping = ImptDataSourceHelper.getPurToReqOrgs1(getPurOrgIds());
		}
		return purOrgToReqOrgMapping;
	}

	/**
	 * A purchase org without a company caches null, so checkEntrySettleOrg reports the same error
	 * for it without a new query.
	 */
	protected Long getPurOrgToSettleOrgMapping(Long id) {
		Long orgId;
		if (purOrgToSettleOrgMapping.containsKey(id)) {
			orgId = purOrgToSettleOrgMapping.get(id);
		} else {
			orgId = ImptDataSourceHelper.getCompanyByOrg(id);
			purOrgToSettleOrgMapping.put(id, orgId);
		}
		return orgId;
	}

	/**
	 * Loads once for the suppliers collected so far, so every entry's supplier must already be
	 * cached. Once the map is non-empty, suppliers added later are never loaded.
	 */
	protected Map<Object, DynamicObject> getCacheProviderLinkMan() {
		if (cacheProviderLinkMan.isEmpty()) {
			cacheProviderLinkMan = ImptDataSourceHelper.cacheProviderLinkMan(providerSupplierIds);
		}
		return cacheProviderLinkMan;
	}

	/**
	 * Base caching runs first, then settle-org, currency, exchange-rate and org/supplier lookups.
	 * Warehouses are mapped to orgs for both the "warehouse" and "outwarehouse" fields, and their
	 * locations are then loaded for checkLocation.
	 */
	@Override
	protected void cacheData(ExtendedDataEntity[] dataEntities) {
		super.cacheData(dataEntities);
		cacheOrgToSettleOrgMap();
		cacheSettleCurrency();
		cacheExratetable();
		cacheOrgAndSupIds(dataEntities);
		
		List<DynamicObject> bills = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity()).collect(Collectors.toList());
		cacheOrgWarehouseMap(bills, "warehouse", "outwarehouse");
		
		cacheWhIdToLocationIds(dataEntities);
	}
	
	/**
	 * Collects head org ids, business type keys and the purchase org ids from "bizorg". These feed
	 * cacheOrgToSettleOrgMap and getPurOrgToReqOrgMapping.
	 */
	@Override
	protected void cacheHeadData(DynamicObject billObj) {
		cacheOrgIds(billObj);
		cacheBillBizTypeKeys(billObj);
		cachePurOrgIds(billObj, "bizorg");
	}

	/**
	 * The provider supplier gathered here is what the later link-man load covers.
	 */
	@Override
	protected void cacheEntryData(DynamicObject billObj, DynamicObject entryObj) {
		super.cacheEntryData(billObj, entryObj);
		cacheAuxtyMaterials(entryObj);
		cacheMlToBaseUnit(entryObj);
		cacheProviderSupplierIds(entryObj);
	}

	/**
	 * Gathers the ids of both inbound and outbound warehouses on every entry, then reads
	 * bd_warehouse once with an "in" filter. Each returned row pairs one warehouse with one
	 * location from its entry rows.
	 */
	private void cacheWhIdToLocationIds(ExtendedDataEntity[] dataEntities) {
		Set<Long> whIds = new HashSet<>(16);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject billObj = (DynamicObject) dataEntity.getDataEntity();
			DynamicObjectCollection entries = billObj.getDynamicObjectCollection("billentry");
			for (DynamicObject entry : entries) {
				DynamicObject wh = entry.getDynamicObject("warehouse");
				if (wh != null) {
					whIds.add(wh.getLong("id"));
				}
				wh = entry.getDynamicObject("outwarehouse");
				if (wh != null) {
					whIds.add(wh.getLong("id"));
				}
			}
		}
		DataSet whDs = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_warehouse", "id,entryentity.location", new QFilter("id", "in", whIds).toArray(), "");
		try {
			while (whDs.hasNext()) {
				Row wh = whDs.next();
				Long whId = wh.getLong("id");
				Long locationId = wh.getLong("entryentity.location");
				// Rows whose location is 0 are skipped, so a warehouse with no locations gets no
				// key in the map.
				if (locationId != 0) {
					Set<Long> locationIds = whIdToLocationIdsMap.computeIfAbsent(whId, key -> new HashSet<>());
					locationIds.add(locationId);
				}
			}
		} finally {
			// Runs in finally so the data set is closed even if reading a row fails.
			whDs.close();
		}
	}
	
	/**
	 * Runs the base checks first. The "CGZ" operator check follows the purchase-department check,
	 * and the "KCZ" one follows the department check.
	 */
	@Override
	protected void checkF7(DynamicObject billObj, ValidateResultCollection validateResults) {
		super.checkF7(billObj, validateResults);
		checkInvschemes(billObj, validateResults);
		checkBizOrg(billObj, validateResults);
		checkPurDept(billObj, validateResults, "bizorg", "bizdept");
		checkOperator("CGZ", billObj, validateResults);
		checkDept(billObj, validateResults);
		checkOperator("KCZ", billObj, validateResults);
		checkSupplier(billObj, validateResults);
		checkSettleType(billObj, validateResults);
		checkPayCondition(billObj, validateResults);
		checkTransactePath(billObj, validateResults);
	}

	/**
	 * The transaction path is optional. If it is set, it must have status "C" and an enable value
	 * other than the disabled enum value; otherwise one error is added.
	 */
	private void checkTransactePath(DynamicObject billObj, ValidateResultCollection validateResults) {
		final DynamicObject transactePath = billObj.getDynamicObject("transactepath");
		if (transactePath == null) {
			return;
		}
		final String status = transactePath.getString("status");
		final String enable = transactePath.getString("enable");
		if (!"C".equals(status) || EnableStatusEnum.DISABLE.getValue().equals(enable)) {
			ValidateResult valResultInfo = new ValidateResult();
			final String errMsg = ResManager.loadKDString("交易路径为禁用", "PurInImptValidator_1",
					"scmc-im-opplugin", new Object[0]);
			valResultInfo.setErrValResult(errMsg);
			final String billId = String.valueOf(billObj.getPkValue());
			validateResults.addValidateResult(billId, valResultInfo);
		}
	}

	/**
	 * Replaces the base text checks rather than extending them, because super is not called; only
	 * the comment is checked.
	 */
	@Override
	public void checkText(DynamicObject billObj, ValidateResultCollection validateResults) {
		final String billId = String.valueOf(billObj.getPkValue());
		checkComment(billObj, billId, validateResults);

	}

	/**
	 * checkEntryReqOrg may fill an empty entryreqorg, so the checks after it see the filled value.
	 * checkAccOwner reads that field without a null check. Both location checks take the warehouse
	 * map built in cacheData.
	 */
	@Override
	protected void checkEntryF7(DynamicObject billObj, DynamicObject entryObj,
			ValidateResultCollection validateResults) {
		super.checkEntryF7(billObj, entryObj, validateResults);
		final String billId = String.valueOf(billObj.getLong("id"));
		checkMaterialInfo(entryObj, billId, validateResults);
		checkMaterialBusinessControl(billObj, entryObj, billId, validateResults, "material",
				"biztype");
		checkAuxpty(entryObj, billId, validateResults);
		checkUnit(entryObj, billId, validateResults);
		checkWarehouse(billObj, entryObj, validateResults, "warehouse");
		checkLocation(entryObj, billId, validateResults, "warehouse", "location", whIdToLocationIdsMap);
		checkWarehouse(billObj, entryObj, validateResults, "outwarehouse");
		checkLocation(entryObj, billId, validateResults, "outwarehouse", "outlocation", whIdToLocationIdsMap);
		checkEntryReqOrg(billObj, entryObj, validateResults, "bizorg", "entryreqorg");
		checkInvTypeOwner(billObj, entryObj, validateResults);
		checkEntrySettleOrg(billObj, entryObj, validateResults, "bizorg", "entrysettleorg");
		checkProject(entryObj, billId, validateResults);
		checkTaxRateId(billObj, entryObj, billId, validateResults);
		checkPrice(entryObj, billId, validateResults);
		checkPriceAndTax(entryObj, billId, validateResults);

		checkEnableSupplier(billObj, entryObj, "providersupplier", validateResults);
		checkEnableSupplier(billObj, entryObj, "invoicesupplier", validateResults);
		checkEnableSupplier(billObj, entryObj, "receivesupplier", validateResults);

		checkProviderLinkMan(billObj, entryObj, validateResults);
	}

	/**
	 * If the entry field is empty, the head supplier stands in. For providersupplier it is used
	 * when its bizfunction contains "1". For invoicesupplier its invoicesupplierid is used, else
	 * the head supplier when bizfunction contains "2". For receivesupplier its receivingsupplierid
	 * is used, else the head supplier when bizfunction contains "3". For example, bizfunction
	 * "1,3" with no linked suppliers checks the head supplier as provider and receiver and skips
	 * the invoice check.
	 */
	private void checkEnableSupplier(DynamicObject billObj, DynamicObject entryObj, String key,
			ValidateResultCollection validateResults) {

		DynamicObject entrySupplier = entryObj.getDynamicObject(key);
		if (entrySupplier == null) {
			// Fall back to the head supplier according to its business functions
			DynamicObject dyObject = billObj.getDynamicObject("supplier");
			if (dyObject == null) {
				return;
			}

			// A missing bizfunction becomes "", so none of the contains tests match.
			String bizFunction = dyObject.get("bizfunction") == null ? "" : dyObject.get("bizfunction").toString();

			if ("providersupplier".equals(key)) {
				entrySupplier = bizFunction.contains("1") ? dyObject : null;
			}

			if ("invoicesupplier".equals(key)) {
				entrySupplier = dyObject.getDynamicObject("invoicesupplierid");
				entrySupplier = (entrySupplier == null ? bizFunction.contains("2") ? dyObject : null : entrySupplier);
			}

			if ("receivesupplier".equals(key)) {
				entrySupplier = dyObject.getDynamicObject("receivingsupplierid");
				entrySupplier = (entrySupplier == null ? bizFunction.contains("3") ? dyObject : null : entrySupplier);
			}
		}

		if (entrySupplier == null) {
			return;
		}

		// The bill org is required here. The supplier ids allowed for that org are passed to the
		// helper, and its result is added as returned.
		DynamicObject org = billObj.getDynamicObject("org");
		Long orgId = (Long) org.getPkValue();
		Long supplierId = (Long) entrySupplier.getPkValue();

		List<Object> supplierIds = getSupplierMaps(orgId, supplierId);

		String billId = String.valueOf(billObj.getPkValue());
		ValidateResult validateResult = ImptValidateHelper.checkEnableSupplier(entrySupplier, key, supplierIds);
		validateResults.addValidateResult(billId, validateResult);
	}

	/**
	 * Skipped when there is no link man, when the link man is not in the cache, or when there is
	 * no provider supplier. Otherwise the link man's supplierid must equal the provider supplier
	 * pk.
	 */
	private void checkProviderLinkMan(DynamicObject billObj, DynamicObject entryObj,
			ValidateResultCollection validateResults) {

		DynamicObject providerLinkMan = entryObj.getDynamicObject("providerlinkman");
		if (providerLinkMan == null) {
			return;
		}
		Object linkManPk = providerLinkMan.getPkValue();
		Map<Object, DynamicObject> linkManMap = getCacheProviderLinkMan();
		DynamicObject linkMan = linkManMap.get(linkManPk);
		if (linkMan == null) {
			return;
		}
		Object supplierId = linkMan.get("supplierid");
		DynamicObject providerSupplier = entryObj.getDynamicObject("providersupplier");
		if (providerSupplier == null) {
			return;
		}
		Object providersupplierId = providerSupplier.getPkValue();
		if (!supplierId.equals(providersupplierId)) {
			ValidateResult valResultInfo = new ValidateResult();
			final String errMsg = ResManager.loadKDString("供应商联系人不是供货供应商中可用的联系人", "PurInImptValidator_2",
					"scmc-im-opplugin", new Object[0]);
			valResultInfo.setErrValResult(errMsg);
			final String billId = String.valueOf(billObj.getPkValue());
			validateResults.addValidateResult(billId, valResultInfo);
		}

	}

	/**
	 * Only the provider address length is checked; more than 300 characters is an error.
	 */
	@Override
	protected void checkEntryText(DynamicObject billObj, DynamicObject entryObj,
			ValidateResultCollection validateResults) {
		final String billId = String.valueOf(billObj.getLong("id"));
		checkProviderAddress(entryObj, billId, validateResults);
	}

	/**
	 * Checks quantity, discount rate and deductible rate, each against the bill id.
	 */
	@Override
	protected void checkEntryNumeric(DynamicObject billObj, DynamicObject entryObj,
			ValidateResultCollection validateResults) {
		final String billId = String.valueOf(billObj.getLong("id"));
		checkQty(entryObj, billId, validateResults);
		checkDiscountRate(billObj, entryObj, billId, validateResults);
		checkDeductibleRate(billObj, entryObj, billId, validateResults);
	}
	
	/**
	 * Only the upper bound is checked: 100 passes and 100.01 fails. Lower values are not checked
	 * here.
	 */
	private void checkDeductibleRate(DynamicObject billObj, DynamicObject entryObj, String billId, ValidateResultCollection validateResults) {
		BigDecimal deductibleRate = entryObj.getBigDecimal("deductiblerate");
		if (deductibleRate == null) {
			return;
		}
		if (deductibleRate.compareTo(BigDecimalConstants.ONEHUNDRED) > 0) {
			ValidateResult validateResult = new ValidateResult();
			final String errMsg = ResManager.loadKDString("可抵扣率(%)不能大于100%", "PurInImptValidator_0", "scmc-im-opplugin", new Object[0]);
			validateResult.setErrValResult(errMsg);
			validateResults.addValidateResult(billId, validateResult);
		}
	}

	/**
	 * The only date check is production date against expiry date.
	 */
	@Override
	protected void checkEntryDate(DynamicObject billObj, DynamicObject entryObj,
			ValidateResultCollection validateResults) {
		final String billId = String.valueOf(billObj.getLong("id"));
		checkProduceDateAndExpiryDate(entryObj, billId, validateResults);

	}

	/**
	 * A null owner gives an empty result. Otherwise the owner passes if it is a settle org of the
	 * inventory org or the company of the entry's request org. For example, with settle orgs {10,
	 * 11} and request-org company 20, owners 10, 11 and 20 pass, and 30 fails with the inventory
	 * org, request org and owner numbers.
	 */
	@Override
	protected ValidateResult checkAccOwner(boolean isInUpdate, DynamicObject org, DynamicObject entryObj,
			DynamicObject owner, String ownerType) {
		final ValidateResult valResultInfo = new ValidateResult();
		if (owner == null) {
			return valResultInfo;
		}

		final String ownerNum = owner.getString("number");
		final Long ownerPk = (Long) owner.getPkValue();
		DynamicObject reqOrg = entryObj.getDynamicObject("entryreqorg");
		final String reqOrgNum = reqOrg.getString("number");
		final String orgNum = org.getString("number");
		Long accOrg = getPurOrgToSettleOrgMapping((Long) reqOrg.getPkValue());
		Long orgPk = (Long) org.getPkValue();
		// Work on a copy so the cached settle orgs of the inventory org stay unchanged
		Set<Long> orgIds = new HashSet<Long>(16);
		Set<Long> settleOrgIds = getOrgToSettleOrgMap(orgPk);
		if (settleOrgIds != null) {
			orgIds.addAll(settleOrgIds);
		}
		// accOrg may be null when the request org has no company; HashSet accepts null, so the
		// owner simply cannot match it.
		orgIds.add(accOrg);
		if (!orgIds.contains(ownerPk)) {
			final String errMsg = String.format(
					ResManager.loadKDString("库存组织%1s和需求组织%2s下不存在编码为%3s的核算组织类型货主，请检查该货主数据。",
							"PurInImptValidator_3", "scmc-im-opplugin", new Object[0]),
					orgNum, reqOrgNum, ownerNum);
			valResultInfo.setErrValResult(errMsg);
		}
		return valResultInfo;
	}

	/**
	 * With no purchase org, entries whose srcsystem is "EAS" are skipped and others get an error.
	 * An empty request org is filled with no result added. Otherwise the helper validates the
	 * request org against the purchase-to-request mapping.
	 */
	private void checkEntryReqOrg(DynamicObject billObj, DynamicObject entryObj,
			ValidateResultCollection validateResults, String purOrgKey, String reqOrgKey) {
		DynamicObject reqOrg = entryObj.getDynamicObject(reqOrgKey);
		DynamicObject purOrg = billObj.getDynamicObject(purOrgKey);
		String billId = String.valueOf(billObj.getPkValue());
		if (purOrg==null) {
			String srcSystem = entryObj.getString("srcsystem");
			if ("EAS".equals(srcSystem)) {
				return ;
			}

			ValidateResult valResultInfo = new ValidateResult();
			final String errMsg = ResManager.loadKDString("请先录入采购组织", "PurInImptValidator_6",
					"scmc-im-opplugin", new Object[0]);
			valResultInfo.setErrValResult(errMsg);

			validateResults.addValidateResult(billId, valResultInfo);
			return ;
		}
		final Object purOrgPk = purOrg.getPkValue();
		final Map<Object, Object> purOrgToReqOrgs = getPurOrgToReqOrgMapping();
		if (reqOrg == null) {
			// Unboxed directly, so the mapping must hold a "_tag" entry for every purchase org pk.
			// When it is true, the first request org id in the list is used; otherwise the
			// purchase org itself is used.
			Boolean tag = (Boolean)purOrgToReqOrgs.get(purOrgPk + "_tag");
			if (tag) {
				List<Long> orgids = (List<Long>) purOrgToReqOrgs.get(purOrgPk);
				DynamicObject org = getBosOrgMap(orgids.get(0));
				entryObj.set(reqOrgKey, org);
			} else {
				entryObj.set(reqOrgKey, purOrg);
			}
			return;
		}
		ValidateResult validateResult = ImptValidateHelper.checkEntryReqOrg(billObj, entryObj, purOrgToReqOrgs, purOrgKey, reqOrgKey);
		validateResults.addValidateResult(billId, validateResult);
	}

	private void checkProviderAddress(DynamicObject entryObj, String billId, ValidateResultCollection validateResults){
		final String address = entryObj.getString("provideraddress");
		if ((address != null) && (address.length() > 300)) {
			ValidateResult valResultInfo = new ValidateResult();
			final String errMsg = ResManager.loadKDString("供货地址不能超过300个字符", "PurInImptValidator_4",
					"scmc-im-opplugin", new Object[0]);
			valResultInfo.setErrValResult(errMsg);
			validateResults.addValidateResult(billId, valResultInfo);
		}
	}

	/**
	 * The purchase org rules match checkEntryReqOrg. An empty settle org is filled with the
	 * company of the purchase org, or an error is added if there is none. A settle org that is
	 * already set is not checked here.
	 */
	private void checkEntrySettleOrg(DynamicObject billObj, DynamicObject entryObj,
			ValidateResultCollection validateResults, String purOrgKey, String settleOrgKey) {
		DynamicObject settleOrg = entryObj.getDynamicObject(settleOrgKey);
		DynamicObject purOrg = billObj.getDynamicObject(purOrgKey);

		if (purOrg==null) {
			String srcSystem = entryObj.getString("srcsystem");
			if ("EAS".equals(srcSystem)) {
				return ;
			}

			String billId = String.valueOf(billObj.getPkValue());
			ValidateResult valResultInfo = new ValidateResult();
			final String errMsg = ResManager.loadKDString("请先录入采购组织",
					"PurInImptValidator_6", "scmc-im-opplugin", new Object[0]);
			valResultInfo.setErrValResult(errMsg);
			validateResults.addValidateResult(billId, valResultInfo);
			return ;
		}
		final Object purOrgPk = purOrg.getPkValue();
		
		if (settleOrg == null) {
			Long settleOrgPk = getPurOrgToSettleOrgMapping((Long) purOrgPk);
			if (settleOrgPk == null) {
				ValidateResult valResultInfo = new ValidateResult();
				final String orgNum = purOrg.getString("number");
				final String errMsg = String.format(
						ResManager.loadKDString("编码为%s的采购组织下不存在核算主体", "PurInImptValidator_5",
								"scmc-im-opplugin", new Object[0]),
						orgNum);
				valResultInfo.setErrValResult(errMsg);
				String billId = String.valueOf(billObj.getPkValue());
				validateResults.addValidateResult(billId, valResultInfo);

				return;
			}
			entryObj.set(settleOrgKey, getBosOrgMap(settleOrgPk));
		}
	}
}
