/*
 * Validates imported inventory bills in two passes before they are saved, reporting each problem
 * through addErrorMessage on the owning bill. cacheData first queries bd_warehouse once and fills
 * whIdToLocationIdsMap, which the location checks read later, so it must run before
 * checkImptDataDetails. validate then keeps only bills created by import, checks their comment and
 * per-entry basics (auxiliary property present, lot length, shelf-life dates), and collects org
 * ids, bill-type/business-type keys, materials and scheme-to-bill groups. checkImptDataDetails
 * turns those collections into bulk lookups through ImptDataSourceHelper, then checks each bill's
 * scheme and department and each entry's auxiliary property, unit, quantity, party fields,
 * warehouses and locations.
 */
package kd.scmc.im.validator.improt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.enums.CalDirectionEnum;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.helper.importdata.ImptDataSourceHelper;
import kd.scmc.im.business.helper.importdata.ImptValidateHelper;
import kd.scmc.im.business.pojo.GeneralValResultInfo;
import kd.scmc.im.helper.ShelfLifeDateUtil;

/**
 * 导入单据的明细校验
 * <p>
 * 校验备注、分录基本规则（辅助属性、批号、保质期）、库存方案、部门、单位、数量、参与方信息、仓库及库位。
 */
public class InvBillImptDetailsValidator extends AbstractValidator {

	/**
	 * Value of billcretype that marks a bill as created by import; bills with any other value are
	 * not checked here.
	 */
	private static final String BILLCRETYPE_IMPORT = "1";

	// 仓库id - 库位id集合
	private Map<Long, Set<Long>> whIdToLocationIdsMap = new HashMap<>(64);

	/**
	 * Runs the whole check inside one trace span; the bill type is read from the first data entity
	 * and applied to every bill, so the batch is expected to hold a single bill type and be
	 * non-empty.
	 */
	@Override
	public void validate() {
		try (TraceSpan span = Tracer.create("InvBillImptDetailsValidator", "validate")) {
			// Must come first so that whIdToLocationIdsMap is filled before checkLocationOfWh
			// reads it in the second pass.
			cacheData(this.dataEntities);
			String billType = this.getDataEntities()[0].getDataEntity().getDataEntityType().getName();
			// 业务信息
			List<ExtendedDataEntity> imptDataEntities = new ArrayList<>();
			// These collections gather data from every bill that passes the first pass so the
			// second pass can query everything in a few batched calls instead of per bill.
			Set<Long> orgIds = new HashSet<>(1);
			Set<String> billBizTypeKeys = new HashSet<>();
			Map<Long, Long> materialToBaseUnit = new HashMap<>(16);
			Set<Long> useAuxtyMaterials = new HashSet<>();
			Map<Long, List<Long>> invschemeToBills = new HashMap<>();

			Boolean isCkSuccess = Boolean.TRUE;

			for (ExtendedDataEntity dataEntity : this.dataEntities) {
				DynamicObject billObj = dataEntity.getDataEntity();
				billObj.getDynamicObject("billtype");
				String billCreType = billObj.getString("billcretype");
				// Bills not created by import are skipped entirely and get neither error nor
				// further checks.
				if (BILLCRETYPE_IMPORT.equals(billCreType)) {
					DynamicObject bizType = billObj.getDynamicObject("biztype");
					// 检查备注信息
					Map<String,String> commentData = (Map<String, String>) billObj.get("comment");
					// A failed comment check reports its message and drops the bill; its entries
					// are never examined.
					GeneralValResultInfo checkCommRes = ImptValidateHelper.checkComment(commentData);
					isCkSuccess = checkCommRes.getIsVaild();
					if (!isCkSuccess) {
						String errMsg = checkCommRes.getValResult();
						this.addErrorMessage(dataEntity, errMsg);
					} else {
						DynamicObjectCollection billEntrys = billObj.getDynamicObjectCollection("billentry");
						// 校验基本规则，包含辅助属性、批号、保质期
						Map<String, Object> checkEntryResult = checkBillEntryBasic(dataEntity, billEntrys);
						// Every return path of checkBillEntryBasic puts isSuccess, so this cast
						// does not meet a missing key.
						boolean isSuccess = (boolean) checkEntryResult.get("isSuccess");
						if (isSuccess) {
							Map<Long, Long> materialToBUnit = (Map<Long, Long>) checkEntryResult
									.get("materialToBaseUnit");
							Set<Long> useAuxtMaterials = (Set<Long>) checkEntryResult.get("useAuxptyMaterials");
							// Only bills whose entries all passed contribute materials, so bulk
							// lookups in the second pass cover just the bills that reach it.
							materialToBaseUnit.putAll(materialToBUnit);
							useAuxtyMaterials.addAll(useAuxtMaterials);
							DynamicObject invscheme = billObj.getDynamicObject("invscheme");
							Long billId = billObj.getLong("id");
							if (null != invscheme) {
								Long invschemeId = invscheme.getLong("id");
								// Groups bill ids by inventory scheme id so the party of every
								// bill can be fetched in one call at the transceiver lookup.
								if (!invschemeToBills.containsKey(invschemeId)) {
									invschemeToBills.put(invschemeId, new ArrayList<>());
								}
								invschemeToBills.get(invschemeId).add(billId);
							}
							if (null != bizType) {
								Long bizTypeId = bizType.getLong("id");
								// Builds the same key shape that checkImptDataDetails rebuilds per
								// bill, e.g. bill type im_purinbill with business type id 1001
								// gives "im_purinbill.1001".
								String billBizTypeKey = billType + '.' + bizTypeId;
								billBizTypeKeys.add(billBizTypeKey);
							}
							DynamicObject org = billObj.getDynamicObject("org");
							// A bill without an org is filed under id 0, the same fallback used
							// when warehouses and account owners are looked up per bill.
							Long orgId = (org == null) ? 0 : org.getLong("id");
							orgIds.add(orgId);
							imptDataEntities.add(dataEntity);
						}
					}
				}
			}
			// Nothing survived the first pass, so the batched queries below are not run at all.
			if (imptDataEntities.isEmpty()) {
				return;
			}
			// Bills that had no inventory scheme were never grouped, so a lookup for them yields
			// null, which checkByTransceiver treats like any value other than "0" or "1".
			Map<Long, String> billToTransceiver = ImptDataSourceHelper.getBillToTransceiver(invschemeToBills);
			checkImptDataDetails(orgIds, imptDataEntities, materialToBaseUnit, useAuxtyMaterials, billBizTypeKeys,
					billToTransceiver);
		}
	}

	/**
	 * 校验前缓存
	 */
	protected void cacheData(ExtendedDataEntity[] dataEntities) {
		// Subclasses overriding this should keep the warehouse-location cache call, since the
		// location checks depend on it.
		cacheWhIdToLocationIds(dataEntities);
	}

	/**
	 * 缓存仓库id对应库位
	 * 
	 * @param dataEntities
	 */
	private void cacheWhIdToLocationIds(ExtendedDataEntity[] dataEntities) {
		// Collects every warehouse id the entries reference, including the extra warehouse fields
		// that the detail pass checks for sales out, transfer out and inspection bills, so one
		// query covers all of them.
		Set<Long> whIds = new HashSet<>(16);
		String billType = this.getDataEntities()[0].getDataEntity().getDataEntityType().getName();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject billObj = dataEntity.getDataEntity();
			DynamicObjectCollection entries = billObj.getDynamicObjectCollection("billentry");
			for (DynamicObject entry : entries) {
				DynamicObject wh = entry.getDynamicObject("warehouse");
				if (wh != null) {
					whIds.add(wh.getLong("id"));
				}
				if ("im_saloutbill".equals(billType)) {
					wh = entry.getDynamicObject("inwarehouse");
					if (wh != null) {
						whIds.add(wh.getLong("id"));
					}
				}
				if ("im_transoutbill".equals(billType)) {
					wh = entry.getDynamicObject("inwarehouse");
					if (wh != null) {
						whIds.add(wh.getLong("id"));
					}
				}
				if ("im_invinspectbill".equals(billType)) {
					wh = entry.getDynamicObject("outwarehouse");
					if (wh != null) {
						whIds.add(wh.getLong("id"));
					}
					wh = entry.getDynamicObject("qualifiedwarehouse");
					if (wh != null) {
						whIds.add(wh.getLong("id"));
					}
					wh = entry.getDynamicObject("unqualifiedwarehouse");
					if (wh != null) {
						whIds.add(wh.getLong("id"));
					}
				}
			}
		}
		// One query returns one row per warehouse location entry; the DataSet is closed by
		// try-with-resources.
		try (DataSet whDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_warehouse",
				"id,entryentity.location", new QFilter("id", "in", whIds).toArray(), "")) {
			while (whDs.hasNext()) {
				Row wh = whDs.next();
				Long whId = wh.getLong("id");
				Long locationId = wh.getLong("entryentity.location");
				// Rows with location 0 are not stored, so a warehouse with no locations gets no
				// key in the map at all.
				if (locationId != 0) {
					// A warehouse with several locations ends up with one set holding all of them,
					// e.g. rows (10, 501) and (10, 502) give 10 -> {501, 502}.
					Set<Long> locationIds = whIdToLocationIdsMap.computeIfAbsent(whId, key -> new HashSet<>());
					locationIds.add(locationId);
				}
			}
		}

	}

	/**
	 * 校验分录基本规则：辅助属性、批号、保质期
	 *
	 * @param dataEntity
	 * @param billEntrys
	 * @return 校验结果、物料对应基本单位、启用辅助属性的物料
	 */
	protected Map<String, Object> checkBillEntryBasic(ExtendedDataEntity dataEntity,
			DynamicObjectCollection billEntrys) {
		// Builds the result map described above; on failure the two collections are empty
		// placeholders so the keys are always present.
		Map<String, Object> checkEntryResult = new HashMap<>(16);
		Map<Long, Long> materialToBaseUnit = new HashMap<>(16);
		Set<Long> useAuxptyMaterials = new HashSet<>(16);

		for (DynamicObject entryObj : billEntrys) {
			// 获取分录物料
			DynamicObject materialStategy = entryObj.getDynamicObject("material");
			// Entries without a material are ignored here and again in the detail pass.
			if (materialStategy == null) {
				continue;
			}
			DynamicObject materialObj = materialStategy.getDynamicObject("masterid");
			String materialNum = materialObj.getString("number");
			Long materialId = materialObj.getLong("id");
			boolean isuseauxpty = materialObj.getBoolean("isuseauxpty");
			// Only materials with auxiliary properties enabled are collected, which limits the
			// auxiliary setup query in the second pass.
			if (isuseauxpty) {
				DynamicObject auxpty = entryObj.getDynamicObject("auxpty");
				// The first failing entry ends the check of the whole bill; later entries are not
				// examined and only one message is added.
				if (auxpty == null) {
					this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
							"编码为%s的物料启用了辅助属性，请填写辅助属性值。", "InvBillImptDetailsValidator_0", "scmc-im-opplugin", new Object[0]),
							materialNum));
					checkEntryResult.put("isSuccess", Boolean.FALSE);
					checkEntryResult.put("materialToBaseUnit", new HashMap<>(16));
					checkEntryResult.put("useAuxptyMaterials", new HashSet<>(16));
					return checkEntryResult;
				}
				useAuxptyMaterials.add(materialId);
			}
			// 批号
			if (ImptValidateHelper.isEnableLot(materialStategy)) {
				// 批号长度不能超过50
				String lotnmuber = (String) entryObj.get("lotnumber");
				if (!StringUtils.isEmpty(lotnmuber) && lotnmuber.length() > 50) {
					this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("批号不能超过50个字符。",
							"InvBillImptDetailsValidator_1", "scmc-im-opplugin", new Object[0])));
					checkEntryResult.put("isSuccess", Boolean.FALSE);
					checkEntryResult.put("materialToBaseUnit", new HashMap<>(16));
					checkEntryResult.put("useAuxptyMaterials", new HashSet<>(16));
					return checkEntryResult;
				}
			} else {
				// For materials without lot management any imported lot is cleared so it is not
				// stored.
				entryObj.set("lotnumber", "");
			}
			// 保质期管理、生产日期、到期日期
			if (ImptValidateHelper.isEnableShelflifeMgr(materialStategy)) {
				// At this point checkEntryResult is still empty, because every earlier put is
				// followed by a return, so any content copied from shelflifeHandle can only be its
				// failure result.
				checkEntryResult.putAll(shelflifeHandle(dataEntity, entryObj, materialStategy));
				// checkEntryResult中有数据，则校验失败
				if (!checkEntryResult.isEmpty()) {
					return checkEntryResult;
				}
			} else {
				// Without shelf-life management both imported dates are cleared.
				entryObj.set("producedate", "");
				entryObj.set("expirydate", "");
			}
			// 获取物料的基本单位
			Long baseUnitId = materialObj.getLong("baseunit.id");
			materialToBaseUnit.put(materialId, baseUnitId);
		}
		checkEntryResult.put("isSuccess", Boolean.TRUE);
		checkEntryResult.put("materialToBaseUnit", materialToBaseUnit);
		checkEntryResult.put("useAuxptyMaterials", useAuxptyMaterials);
		return checkEntryResult;
	}

	/**
	 * 校验仓库
	 * <p>
	 * 仓库需已启用且已审核，并且需是组织下已初始化的仓库（期初的采购入库单、销售出库单除外）。
	 * 
	 * @param dataEntity
	 * @param entryObj
	 * @param warehouseIds
	 * @param warehouse
	 * @param org
	 * @return 是否校验通过
	 */
	protected boolean checkWarehouse(ExtendedDataEntity dataEntity, DynamicObject entryObj, Set<Long> warehouseIds,
			DynamicObject warehouse, DynamicObject org) {
		// Returns true when the warehouse passes or was not entered, and false after adding one
		// message otherwise.
		if (warehouse == null) {
			// 没录入，继续
			return true;
		}
		Long warehouseId = warehouse.getLong("id");
		String warehouseNum = warehouse.getString("number");
		// A warehouse must be enabled and have status "C"; failing either falls through to the
		// unusable-warehouse message.
		if (warehouse.getBoolean("enable") && "C".equals(warehouse.getString("status"))) {
			String billKey = dataEntity.getDataEntity().getDataEntityType().getName();
			// isinitbill is only read for purchase in and sales out bills; for every other type
			// the org check cannot be waived.
			boolean isInitBill = "im_purinbill".equals(billKey) || "im_saloutbill".equals(billKey);
			if (isInitBill)
				isInitBill = dataEntity.getDataEntity().getBoolean("isinitbill");
			// A null or empty set fails every warehouse, e.g. org warehouses {10, 11} and
			// warehouse 12 also fail, unless the bill is an initial bill.
			boolean checkWarehouse = (warehouseIds == null || warehouseIds.isEmpty()
					|| !warehouseIds.contains(warehouseId));
			if (checkWarehouse && !isInitBill) {
				String orgNum = org == null ? null : org.getString("number");
				this.addErrorMessage(dataEntity,
						String.format(ResManager.loadKDString("编码为%1s的仓库不是库存组织%2s下已初始化的仓库。",
								"InvBillImptDetailsValidator_3", "scmc-im-opplugin", new Object[0]), warehouseNum, orgNum));
				return false;
			} else {
				return true;
			}
		}
		this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("编码为%s的仓库不可用，请检查仓库是否已审核。",
				"InvBillImptDetailsValidator_2", "scmc-im-opplugin", new Object[0]), warehouseNum));
		return false;
	}

	/**
	 * 分录：根据单据参与方的不同，校验不同的库存类型、库存状态和货主。
	 * <p>
	 * 
	 * @param dataEntity
	 * @param entryObj
	 * @param accountOwners
	 * @param transceiver    参与方
	 * @param billType       单据类型
	 */
	protected boolean checkByTransceiver(ExtendedDataEntity dataEntity, DynamicObject entryObj,
			List<Object> accountOwners, String transceiver, String billType) {
		// Which fields are checked depends on the party code: "0" checks own-side type, status and
		// owner, "1" checks the out-side fields, and anything else including null checks both
		// sides. The first failing check adds its message and returns false.
		DynamicObject billObj = dataEntity.getDataEntity();
		DynamicObject invType = entryObj.getDynamicObject("invtype");
		DynamicObject invStatus = entryObj.getDynamicObject("invstatus");
		String ownerType = entryObj.getString("ownertype");
		DynamicObject owner = entryObj.getDynamicObject("owner");
		// 出方信息
		DynamicObject outInvType = entryObj.getDynamicObject("outinvtype");
		DynamicObject outInvStatus = entryObj.getDynamicObject("outinvstatus");
		String outOwnerType = entryObj.getString("outownertype");
		DynamicObject outOwner = entryObj.getDynamicObject("outowner");
		// 组织
		DynamicObject org = billObj.getDynamicObject("org");
		// Requirement org is passed to the owner check only for purchase in bills; other types
		// pass null.
		DynamicObject reqOrg = null;
		// 采购入库单，需求组织
		if ("im_purinbill".equals(billType)) {
			reqOrg = entryObj.getDynamicObject("entryreqorg");
		}
		// 初始值
		Boolean isCkSuccess = Boolean.TRUE;
		// 单据参与方
		// 本方
		if ("0".equals(transceiver)) {
			GeneralValResultInfo ckInvTypeRes = ImptValidateHelper.checkInvType(invType);
			isCkSuccess = ckInvTypeRes.getIsVaild();
			if (!isCkSuccess) {
				String errMsg = ckInvTypeRes.getValResult();
				this.addErrorMessage(dataEntity, errMsg);
				return false;
			}
			GeneralValResultInfo ckInvStatusRes = ImptValidateHelper.checkInvStatus(invStatus);
			isCkSuccess = ckInvStatusRes.getIsVaild();
			if (!isCkSuccess) {
				String errMsg = ckInvStatusRes.getValResult();
				this.addErrorMessage(dataEntity, errMsg);
				return false;
			}
			GeneralValResultInfo ckOwnerResult = ImptValidateHelper.checkOwner(billObj, ownerType, owner, reqOrg, org,
					accountOwners, billType);
			isCkSuccess = ckOwnerResult.getIsVaild();
			if (!isCkSuccess) {
				String errMsg = ckOwnerResult.getValResult();
				this.addErrorMessage(dataEntity, errMsg);
				return false;
			}
		}
		// 出方
		else if ("1".equals(transceiver)) {
			GeneralValResultInfo ckOutInvTypeRes = ImptValidateHelper.checkInvType(outInvType);
			isCkSuccess = ckOutInvTypeRes.getIsVaild();
			if (!isCkSuccess) {
				String errMsg = ckOutInvTypeRes.getValResult();
				this.addErrorMessage(dataEntity, errMsg);
				return false;
			}
			GeneralValResultInfo ckOutInvStatusRes = ImptValidateHelper.checkInvStatus(outInvStatus);
			isCkSuccess = ckOutInvStatusRes.getIsVaild();
			if (!isCkSuccess) {
				String errMsg = ckOutInvStatusRes.getValResult();
				this.addErrorMessage(dataEntity, errMsg);
				return false;
			}
			GeneralValResultInfo ckOutOwnerRes = ImptValidateHelper.checkOwner(billObj, outOwnerType, outOwner, reqOrg,
					org, accountOwners, billType);
			isCkSuccess = ckOutOwnerRes.getIsVaild();
			if (!isCkSuccess) {
				String errMsg = ckOutOwnerRes.getValResult();
				this.addErrorMessage(dataEntity, errMsg);
				return false;
			}
		} else {
			GeneralValResultInfo ckInvTypeRes = ImptValidateHelper.checkInvType(invType);
			isCkSuccess = ckInvTypeRes.getIsVaild();
			if (!isCkSuccess) {
				String errMsg = ckInvTypeRes.getValResult();
				this.addErrorMessage(dataEntity, errMsg);
				return false;
			}
			GeneralValResultInfo ckInvStatusRes = ImptValidateHelper.checkInvStatus(invStatus);
			isCkSuccess = ckInvStatusRes.getIsVaild();
			if (!isCkSuccess) {
				String errMsg = ckInvStatusRes.getValResult();
				this.addErrorMessage(dataEntity, errMsg);
				return false;
			}
			GeneralValResultInfo ckOwnerResult = ImptValidateHelper.checkOwner(billObj, ownerType, owner, reqOrg, org,
					accountOwners, billType);
			isCkSuccess = ckOwnerResult.getIsVaild();
			if (!isCkSuccess) {
				String errMsg = ckOwnerResult.getValResult();
				this.addErrorMessage(dataEntity, errMsg);
				return false;
			}
			GeneralValResultInfo ckOutInvTypeRes = ImptValidateHelper.checkInvType(outInvType);
			isCkSuccess = ckOutInvTypeRes.getIsVaild();
			if (!isCkSuccess) {
				String errMsg = ckOutInvTypeRes.getValResult();
				this.addErrorMessage(dataEntity, errMsg);
				return false;
			}
			GeneralValResultInfo ckOutInvStatusRes = ImptValidateHelper.checkInvStatus(outInvStatus);
			isCkSuccess = ckOutInvStatusRes.getIsVaild();
			if (!isCkSuccess) {
				String errMsg = ckOutInvStatusRes.getValResult();
				this.addErrorMessage(dataEntity, errMsg);
				return false;
			}
			// 直接调拨单不校验出方货主
			if("im_transdirbill".equals(billType)) {
				return true;
			}
			GeneralValResultInfo ckOutOwnerRes = ImptValidateHelper.checkOwner(billObj, outOwnerType, outOwner, reqOrg,
					org, accountOwners, billType);
			isCkSuccess = ckOutOwnerRes.getIsVaild();
			if (!isCkSuccess) {
				String errMsg = ckOutOwnerRes.getValResult();
				this.addErrorMessage(dataEntity, errMsg);
				return false;
			}
		}
		return true;
	}

	/**
	 * 校验库位与仓库的对应关系
	 * 
	 * @param dataEntity
	 * @param entryObj
	 * @param warehouse
	 * @param outLocation
	 * @return
	 */
	@Deprecated
	protected boolean checkLocationOfWh(ExtendedDataEntity dataEntity, DynamicObject entryObj,
			DynamicObject warehouse, String outLocation) {
		// Uses the two-argument helper without the cached warehouse-location map; the detail pass
		// calls the overload below instead.
		GeneralValResultInfo checkLocatResult = ImptValidateHelper.checkLocation(entryObj, warehouse, outLocation);
		Boolean isCkSuccess = checkLocatResult.getIsVaild();
		if (!isCkSuccess) {
			String errMsg = checkLocatResult.getValResult();
			this.addErrorMessage(dataEntity, errMsg);
			return false;
		}
		return true;
	}

	/**
	 * 校验库位与仓库的对应关系
	 * 
	 * @param dataEntity
	 * @param entryObj
	 * @param warehouse
	 * @param outLocation
	 * @param whIdToLocationIdsMap 仓库id - 库位id集合
	 * @return
	 */
	protected boolean checkLocationOfWh(ExtendedDataEntity dataEntity, DynamicObject entryObj,
			DynamicObject warehouse, String outLocation, Map<Long, Set<Long>> whIdToLocationIdsMap) {
		// outLocation is the field path of the location being checked, such as "location.id" or
		// "inlocation.id", paired with the matching warehouse argument.
		GeneralValResultInfo checkLocatResult = ImptValidateHelper.checkLocation(entryObj, warehouse, outLocation,
				whIdToLocationIdsMap);
		Boolean isCkSuccess = checkLocatResult.getIsVaild();
		if (!isCkSuccess) {
			String errMsg = checkLocatResult.getValResult();
			this.addErrorMessage(dataEntity, errMsg);
			return false;
		}
		return true;
	}

	/**
	 * 校验单据明细信息
	 * <p>
	 * 1. 校验库存方案、部门<br>
	 * 2. 校验分录的辅助属性、单位、数量、参与方信息、仓库及库位.
	 * 
	 * @param orgIds
	 * @param imptDataEntities
	 * @param materialToBaseUnit
	 * @param useAuxtyMaterials
	 * @param billBizTypeKeys    业务类型
	 * @param billToTransceiver
	 */
	private void checkImptDataDetails(Set<Long> orgIds, List<ExtendedDataEntity> imptDataEntities,
			Map<Long, Long> materialToBaseUnit, Set<Long> useAuxtyMaterials, Set<String> billBizTypeKeys,
			Map<Long, String> billToTransceiver) {
		// 根据单据类型+业务类型获取库存方案
		Map<String, List<Long>> billBizTypeToInvschemes = ImptDataSourceHelper
				.getBillBizTypeToInvSchemes(billBizTypeKeys);
		// 组织与仓库的缓存
		Map<Long, Set<Long>> warehouseData = ImptDataSourceHelper.getOrgToWarehouses(orgIds);
		// 缓存固定换算率的物料对应的单位
		Map<Long, Set<Long>> materialToUnits = ImptDataSourceHelper.getFixedConvertTypeUnits(materialToBaseUnit);
		// 缓存组织对应的核算货主
		Map<Long, List<Object>> orgToAccountOwners = ImptDataSourceHelper.getOrgToAccountOwners(orgIds);
		// 缓存物料辅助属性信息
		Map<String, Object> proKeyToAuxInfo = ImptDataSourceHelper.getMaterialToAuxptys(useAuxtyMaterials);
		// Both maps come out of the same auxiliary info result and are handed to checkAuxpty
		// together with it.
		Map<Long, Integer> materialToAuxptySize = (Map<Long, Integer>) proKeyToAuxInfo.get("materialToAuxptySize");
		Map<Long, List<Map<String, Object>>> materialToAuxSetup = (Map<Long, List<Map<String, Object>>>) proKeyToAuxInfo
				.get("materialToAuxSetup");

		String billType = this.getDataEntities()[0].getDataEntity().getDataEntityType().getName();
		// Field path of the main location, checked against the main warehouse.
		String location = "location.id";
		for (ExtendedDataEntity dataEntity : imptDataEntities) {
			DynamicObject billObj = dataEntity.getDataEntity();
			Long billId = billObj.getLong("id");
			String transceiver = billToTransceiver.get(billId);
			DynamicObject org = billObj.getDynamicObject("org");
			Long orgId = null == org ? 0 : org.getLong("id");
			// A missing business type becomes 0, so the key takes the form "im_saloutbill.0" for
			// such a bill.
			Long bizTypeId = null == billObj.get("biztype") ? 0 : billObj.getLong("biztype.id");
			String billBizTypeKey = billType + '.' + bizTypeId;
			List<Long> invschemes = billBizTypeToInvschemes.get(billBizTypeKey);
			DynamicObject invscheme = billObj.getDynamicObject("invscheme");

			// 校验库存方案
			if (!"im_initbill".equals(billType)) {
				GeneralValResultInfo ckInvschemeRes = ImptValidateHelper.checkInvSchemes(invscheme, invschemes);
				boolean isCkSuccess = ckInvschemeRes.getIsVaild();
				if (!isCkSuccess) {
					String errMsg = ckInvschemeRes.getValResult();
					this.addErrorMessage(dataEntity, errMsg);
					continue;
				}
			}
			// 校验部门
			GeneralValResultInfo ckDeptResult = ImptValidateHelper.checkDept(billObj, null);
			boolean isCkSuccess = ckDeptResult.getIsVaild();
			if (!isCkSuccess) {
				String errMsg = ckDeptResult.getValResult();
				this.addErrorMessage(dataEntity, errMsg);
				continue;
			}
			// May be null when the bill's org has no cached warehouses, which makes checkWarehouse
			// report every entered warehouse as not initialized under the org.
			Set<Long> warehouseIds = warehouseData.get(orgId);
			// Only transfer out bills get a separate receiving org and warehouse set; other types
			// receive an empty set and the bill's own org.
			Map<String, Object> transParams = getTransWarehouseIds(warehouseData, billType, billObj, warehouseIds);

			Set<Long> transWarehouseIds = (Set<Long>) transParams.get("transWarehouseIds");
			DynamicObject transOrg = (DynamicObject) transParams.get("transOrg");

			List<Object> accountOwners = orgToAccountOwners.get(orgId);
			boolean isNext = false;
			DynamicObjectCollection billEntrys = billObj.getDynamicObjectCollection("billentry");
			for (DynamicObject entryObj : billEntrys) {

				// 获取分录物料
				DynamicObject materialStategy = entryObj.getDynamicObject("material");
				if (materialStategy == null) {
					continue;
				}
				DynamicObject materialObj = materialStategy.getDynamicObject("masterid");
				Long materialId = materialObj.getLong("id");
				// 获取分录单位
				Long unitId = entryObj.get("unit") == null ? 0 : entryObj.getLong("unit.id");
				// 获取转换率固定的换算单位id
				Set<Long> fixedConvUnits = materialToUnits.get(materialId);
				// 获取数量、辅助单位数量
				BigDecimal qty = entryObj.getBigDecimal("qty");
				BigDecimal qtyunit2nd = entryObj.getBigDecimal("qtyunit2nd");

				boolean isBreak = false;
				// 校验辅助属性
				Map<String, Object> checkAuxResult = ImptValidateHelper.checkAuxpty(entryObj, proKeyToAuxInfo,
						materialToAuxptySize, materialToAuxSetup);
				// An auxiliary property error is reported but only stops the entry loop when the
				// helper sets isPBreak, so several entries can report auxiliary errors while the
				// later checks can stop the loop.
				if (!(boolean) checkAuxResult.get("isSuccess")) {
					isBreak = (boolean) checkAuxResult.get("isPBreak");
					isNext = (boolean) checkAuxResult.get("isNext");
					String errMsg = String.valueOf(checkAuxResult.get("errMsg"));
					this.addErrorMessage(dataEntity, errMsg);
				}
				if (isBreak) {
					break;
				}
				// 校验物料单位
				GeneralValResultInfo checkUnitResult = ImptValidateHelper.checkUnit(fixedConvUnits, unitId);
				isCkSuccess = checkUnitResult.getIsVaild();
				if (!isCkSuccess) {
					String errMsg = checkUnitResult.getValResult();
					this.addErrorMessage(dataEntity, errMsg);
					isNext = true;
					break;
				}
				// 校验数量
				GeneralValResultInfo checkQtyResult = ImptValidateHelper.checkQty(qty, qtyunit2nd);
				isCkSuccess = checkQtyResult.getIsVaild();
				if (!isCkSuccess) {
					String errMsg = checkQtyResult.getValResult();
					this.addErrorMessage(dataEntity, errMsg);
					isNext = true;
					break;
				}
				// 校验单据参与方的相关信息,根据单据参与方，不同类型的单据取相对应的数据
				isCkSuccess = checkByTransceiver(dataEntity, entryObj, accountOwners, transceiver, billType);
				if (!isCkSuccess) {
					isNext = true;
					break;
				}
				// 校验仓库
				DynamicObject warehouse = entryObj.getDynamicObject("warehouse");
				// The main warehouse is checked against the warehouses of the bill's org.
				isCkSuccess = checkWarehouse(dataEntity, entryObj, warehouseIds, warehouse, org);
				if (!isCkSuccess) {
					isNext = true;
					break;
				}
				// 校验库位和仓库的对应关系
				isCkSuccess = checkLocationOfWh(dataEntity, entryObj, warehouse, location, whIdToLocationIdsMap);
				if (!isCkSuccess) {
					isNext = true;
					break;
				}
				// For sales out bills the in warehouse is also checked against the bill's own org.
				if ("im_saloutbill".equals(billType)) {
					DynamicObject inWarehouse = entryObj.getDynamicObject("inwarehouse");
					isCkSuccess = checkWarehouse(dataEntity, entryObj, warehouseIds, inWarehouse, org);
					if (!isCkSuccess) {
						isNext = true;
						break;
					}
					isCkSuccess = checkLocationOfWh(dataEntity, entryObj, inWarehouse, "inlocation.id",
							whIdToLocationIdsMap);
					if (!isCkSuccess) {
						isNext = true;
						break;
					}
				}
				// For transfer out bills the in warehouse is checked against the receiving org's
				// warehouses chosen by getTransWarehouseIds.
				if ("im_transoutbill".equals(billType)) {
					DynamicObject inWarehouse = entryObj.getDynamicObject("inwarehouse");
					isCkSuccess = checkWarehouse(dataEntity, entryObj, transWarehouseIds, inWarehouse, transOrg);
					if (!isCkSuccess) {
						isNext = true;
						break;
					}
					isCkSuccess = checkLocationOfWh(dataEntity, entryObj, inWarehouse, "inlocation.id",
							whIdToLocationIdsMap);
					if (!isCkSuccess) {
						isNext = true;
						break;
					}
				}
				// Inspection bills check three more warehouses in a fixed order, each followed by
				// its own location field, all against the bill's org.
				if ("im_invinspectbill".equals(billType)) {
					DynamicObject outWarehouse = entryObj.getDynamicObject("outwarehouse");
					isCkSuccess = checkWarehouse(dataEntity, entryObj, warehouseIds, outWarehouse, org);
					if (!isCkSuccess) {
						isNext = true;
						break;
					}
					isCkSuccess = checkLocationOfWh(dataEntity, entryObj, outWarehouse, "outlocation.id",
							whIdToLocationIdsMap);
					if (!isCkSuccess) {
						isNext = true;
						break;
					}
					DynamicObject qualifiedWarehouse = entryObj.getDynamicObject("qualifiedwarehouse");
					isCkSuccess = checkWarehouse(dataEntity, entryObj, warehouseIds, qualifiedWarehouse, org);
					if (!isCkSuccess) {
						isNext = true;
						break;
					}
					isCkSuccess = checkLocationOfWh(dataEntity, entryObj, qualifiedWarehouse, "qualifiedlocation.id",
							whIdToLocationIdsMap);
					if (!isCkSuccess) {
						isNext = true;
						break;
					}
					DynamicObject unqQualifiedWarehouse = entryObj.getDynamicObject("unqualifiedwarehouse");
					isCkSuccess = checkWarehouse(dataEntity, entryObj, warehouseIds, unqQualifiedWarehouse, org);
					if (!isCkSuccess) {
						isNext = true;
						break;
					}
					isCkSuccess = checkLocationOfWh(dataEntity, entryObj, unqQualifiedWarehouse, "unqualifiedlocation.id",
							whIdToLocationIdsMap);
					if (!isCkSuccess) {
						isNext = true;
						break;
					}
				}

			}
		}
	}

	/**
	 * Returns the warehouse set and org for checking a transfer out bill's in warehouse; for any
	 * other bill type it returns an empty set and the bill's org.
	 */
	private Map<String, Object> getTransWarehouseIds(Map<Long, Set<Long>> warehouseData, String billType,
			DynamicObject billObj, Set<Long> warehouseIds) {
		Map<String, Object> param = new HashMap<>(8);
		Set<Long> transWarehouseIds = new HashSet<>(16);
		DynamicObject org = billObj.getDynamicObject("org");
		if ("im_transoutbill".equals(billType)) {
			// 调拨类型为B时取调入组织及其仓库，为A时取本组织的仓库
			String transit = billObj.getString("transit");
			// Transit "B" switches to the in org; if that org has no cached warehouses the set
			// becomes null and every entered in warehouse fails the org check.
			if ("B".equals(transit)) {
				org = billObj.getDynamicObject("inorg");
				Long inOrgId = org == null ? 0 : org.getLong("id");
				transWarehouseIds = warehouseData.get(inOrgId);
			} else if ("A".equals(transit)) {
				transWarehouseIds = warehouseIds;
			}
		}
		param.put("transWarehouseIds", transWarehouseIds);
		param.put("transOrg", org);
		return param;
	}

	/**
	 * 处理保质期
	 *
	 * @param dataEntity
	 * @param entryObj
	 * @param materialStategy
	 * @return 返回结果集，为空表示校验通过
	 */
	private Map<String, Object> shelflifeHandle(ExtendedDataEntity dataEntity, DynamicObject entryObj,
			DynamicObject materialStategy) {
		// Fills in the missing production or expiry date according to the material's calculation
		// direction, writing it back to the entry, then checks the order. Returns an empty map
		// when the dates pass and a failure map with the same three keys as checkBillEntryBasic
		// when they do not.
		Map<String, Object> checkEntryResult = new HashMap<>(16);
		DynamicObject materialObj = materialStategy.getDynamicObject("masterid");
		materialObj.getString("number");
		Date producedate = (Date) entryObj.get("producedate");
		Date expirydate = (Date) entryObj.get("expirydate");
		// 效期单位
		String shelflifeUnit = materialStategy.getString("shelflifeunit");
		// 计算方式
		String caldirec = materialStategy.getString("caldirection");
		// A blank direction is treated as calculating both dates.
		caldirec = StringUtils.isBlank(caldirec) ? CalDirectionEnum.CALBOTH.getValue() : caldirec;
		// 时间值
		int shelflife = materialStategy.getInt("shelflife");
		// 到期日期计算方式
		String calculationForEndDate = materialStategy.getString("calculationforenddate");
		// 当计算方式不为‘不计算’时，推算到期日期或生产日期
		if (!caldirec.equals(CalDirectionEnum.CALNONE.getValue())) {
			// 同时计算<取生产日期数据,算出到期日>,<取到期日期数据,算出生产日期>
			if (caldirec.equals(CalDirectionEnum.CALBOTH.getValue())) {
				// 二者生产/到期 日期,以生产为主，
				// 同时录入生产/到期 日期时，到期日期会被重新计算
				if (producedate != null) {
					// With both dates imported the production date wins and the entered expiry
					// date is overwritten by the calculated one.
					Date expiryDate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, shelflife, producedate,
							calculationForEndDate);
					entryObj.set("expirydate", expiryDate);
				} else if (expirydate != null) {
					// The negated shelf life makes the same helper count backwards from the expiry
					// date to get the production date.
					Date produceDate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, -shelflife, expirydate,
							calculationForEndDate);
					entryObj.set("producedate", produceDate);
				}
			} else if (caldirec.equals(CalDirectionEnum.CALENDDATE.getValue())) {
				// This direction only fills an empty expiry date; an imported expiry date is kept.
				if (producedate != null && expirydate == null) {
					expirydate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, shelflife, producedate,
							calculationForEndDate);
					entryObj.set("expirydate", expirydate);
				}
			} else if (caldirec.equals(CalDirectionEnum.CALSTARTDATE.getValue())) {
				// This direction only fills an empty production date; an imported production date
				// is kept.
				if (expirydate != null && producedate == null) {
					producedate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, -shelflife, expirydate,
							calculationForEndDate);
					entryObj.set("producedate", producedate);
				}
			}
		}
		// Re-read from the entry because the branches above may have written new dates there, and
		// the both-dates branch only updates the entry, not these locals.
		producedate = (Date) entryObj.get("producedate");
		expirydate = (Date) entryObj.get("expirydate");
		// 日期倒置
		if (producedate != null && expirydate != null && producedate.after(expirydate)) {
			this.addErrorMessage(dataEntity, String.format(
					ResManager.loadKDString("生产日期不能大于到期日期。", "InvBillImptDetailsValidator_4", "scmc-im-opplugin", new Object[0])));
			checkEntryResult.put("isSuccess", Boolean.FALSE);
			checkEntryResult.put("materialToBaseUnit", new HashMap<>(16));
			checkEntryResult.put("useAuxptyMaterials", new HashSet<>(16));
		}
		return checkEntryResult;
	}

}
