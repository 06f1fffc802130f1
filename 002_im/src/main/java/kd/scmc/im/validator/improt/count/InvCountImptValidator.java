/*
 * Validates stocktake bills created by import and corrects the quantities on their imported rows.
 * For each such bill, the header checks (storekeeper, counter, recounter, department, comment) run
 * first. The saved copy of the bill is then loaded, and its rows are paired by position with the
 * imported rows. Each pair gets range, date and tracking checks. The imported row's count, base
 * and auxiliary quantities are then converted into each other, and its gain and loss quantities
 * are recomputed against the saved accumulated and adjustment quantities. Conversion rates,
 * operator groups and org departments are cached in instance fields across bills, so cacheOrgIds
 * must run before checkDept.
 */
package kd.scmc.im.validator.improt.count;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bd.sbd.enums.UnitConvertDirEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.im.business.helper.MaterialHelper;
import kd.scmc.im.business.helper.importdata.ImptDataSourceHelper;
import kd.scmc.im.business.helper.importdata.ImptValidateHelper;
import kd.scmc.im.business.pojo.ValidateResult;
import kd.scmc.im.business.pojo.ValidateResultCollection;
import kd.scmc.im.enums.PrecisionAccountEnum;
import kd.scmc.im.utils.IMStringUtils;

/**
 * 盘点表引入校验器
 */
public class InvCountImptValidator extends AbstractValidator {

	private static final Log log = LogFactory.getLog(InvCountImptValidator.class);

	/**
	 * Cache of unit conversion rates keyed "materialId_fromUnitId_toUnitId". Each value is a
	 * one-entry map from numerator to denominator: a quantity in the first unit times the
	 * numerator, divided by the denominator, gives the second unit.
	 */
	private Map<String, Map<Integer, Integer>> unitRateConv = new HashMap<>(16);

	/**
	 * Operator-group lookups keyed "orgId_groupType", filled on first use by
	 * getOrgOperatorGroupMapping and shared by every bill of the same org.
	 */
	private Map<String, Map<Long, Set<Long>>> orgOperatorGroupMapping = new HashMap<>(16);

	/**
	 * Departments per org, loaded lazily by getOrgDeptMapping for all ids in orgIds at once, and
	 * replaced when the cached keys no longer cover every id.
	 */
	private Map<Long, List<Long>> orgDeptMapping;

	/**
	 * Every org id seen so far among imported bills; grows as validate walks the bills and decides
	 * when the department map is reloaded.
	 */
	private Set<Long> orgIds = new HashSet<>(16);

	/**
	 * billcretype value that marks a bill as created by import; bills with any other value are
	 * skipped entirely.
	 */
	private static final String BILLCRETYPE_IMPORT = "1";
	
	/**
	 * Business group type that the counter, the recounter and the operator group lookup must
	 * match.
	 */
	private static final String operatorGrpType = "KCZ";
	
	/**
	 * Auxiliary-unit quantity fields, cleared by removeQty2nd on rows whose material has no
	 * auxiliary unit.
	 */
	protected static final List<String> removeList = Arrays.asList("qtyunit2nd", "checkqtyunit2nd", "qty2ndacc", "adjustqtyunit2nd", "gainqty2nd", "lossqty2nd");
	
	/**
	 * Recount quantity fields, cleared by removeQty2nd when the saved bill has recount turned off.
	 */
	protected static final List<String> removeCheckQtyList = Arrays.asList("checkqty", "checkbaseqty", "checkqtyunit2nd");

	/**
	 * After the header and row checks, the result collected for the bill decides the outcome. An
	 * invalid one becomes a single error message holding all its texts, and validate returns at
	 * that point.
	 */
	@Override
	public void validate() {
		// One collection serves all bills; results are keyed by the bill id string, so a bill's
		// header and row checks accumulate under the same key.
		ValidateResultCollection validateResults = new ValidateResultCollection();
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject billObj = dataEntity.getDataEntity();
			String billCreType = billObj.getString("billcretype");
			if (BILLCRETYPE_IMPORT.equals(billCreType)) {
				// The org id must be collected before checkHeader. getOrgDeptMapping loads
				// departments for the ids gathered so far, and reloads when a new org appears.
				cacheOrgIds(billObj);
				checkHeader(billObj, validateResults);
				reloadBill(billObj, validateResults);
				// Reads back everything the header and row checks added for this bill id.
				ValidateResult validateResult = validateResults.getValidateResult(billObj.getPkValue().toString());
				log.info("盘点表引入结果：validateResult：" + validateResult);
				if (!validateResult.getIsVaild()) {
					addErrorMessage(dataEntity, validateResult.getValResults().toString());
					return;
				}
			}
		}
	}
	
	/**
	 * Loads the saved bill as im_invcountbill. Its rows supply the accumulated and adjustment
	 * quantities and the units that the conversions use, while the imported rows (modelEntrys)
	 * receive the corrected values. Recount mode is also taken from the saved bill, not from the
	 * imported one.
	 */
	private void reloadBill(DynamicObject billObj, ValidateResultCollection validateResults) {

		Object id = billObj.getPkValue();
		DynamicObject invcountBill = BusinessDataServiceHelper.loadSingle(id, "im_invcountbill");
		// enablecheck is later unboxed into boolean parameters, so the saved bill must carry a
		// non-null value.
		Boolean enableCheck = (Boolean) invcountBill.get("enablecheck");
		DynamicObjectCollection loadEntrys = invcountBill.getDynamicObjectCollection("billentry");
		DynamicObjectCollection modelEntrys = billObj.getDynamicObjectCollection("billentry");
		// Rows are paired by index, so only the first min(saved, imported) rows are handled. For
		// example, 5 saved rows and 3 imported rows process rows 0 to 2, and the rest are
		// untouched.
		int resetEntrySize = loadEntrys.size() > modelEntrys.size() ? modelEntrys.size() : loadEntrys.size();

		for (int i = 0; i < resetEntrySize; i++) {

			DynamicObject modelEntry = modelEntrys.get(i);
			DynamicObject loadEntry = loadEntrys.get(i);
			// 单据体数量校验
			checkEntry(billObj, modelEntry, validateResults);
			// 单据体日期校验
			checkEntryDate(billObj, modelEntry, validateResults);
			// 跟踪号、配置号完整性校验
			checkLoadConfigCodeAndTrackNum(billObj, loadEntry, modelEntry, validateResults);
			// 处理错误引入的盘盈和盘亏数量
			handleGainAndLoseQty(loadEntry, modelEntry, enableCheck);
			// 移除无辅助单位物料的辅助数量值
			removeQty2nd(modelEntry, enableCheck);
		}
	}
	
	/**
	 * Clears quantities the row must not carry: all auxiliary quantity fields when the material
	 * has no auxiliary unit, and the recount fields when recount is off. It runs last for each
	 * row, after the gain and loss figures have been set.
	 */
	private void removeQty2nd(DynamicObject loadEntry, boolean enableCheck) {
		
		DynamicObject materialInvInfo = loadEntry.getDynamicObject("material");
		// A null result means no material could be resolved, and the row is left as it is.
		DynamicObject material = MaterialHelper.getMaterialByMatBiz(materialInvInfo);
		if (material == null)
			return;
		
		DynamicObject auxptyUnit = material.getDynamicObject("auxptyunit");
		// This if guards only the loop; the recount check below runs whether or not an auxiliary
		// unit exists.
		if (auxptyUnit == null)
			for (String field : removeList) {
				loadEntry.set(field, null);
			}
		if (!enableCheck)
			for (String field : removeCheckQtyList)
				loadEntry.set(field, null);
	}

	/**
	 * 处理错误引入的盘盈和盘亏数量
	 * 
	 * @param entryObj
	 */
	private void handleGainAndLoseQty(DynamicObject loadEntry, DynamicObject entryObj, Boolean enableCheck) {

		// Units, precision and the conversion rate come from the saved row (loadEntry) and its
		// material, while quantities are read from and written to the imported row (entryObj). The
		// path taken depends on which of qty, qtyunit2nd, checkqty and checkqtyunit2nd are zero.
		DynamicObject materialInvInfo = loadEntry.getDynamicObject("material");
		DynamicObject material = MaterialHelper.getMaterialByMatBiz(materialInvInfo);
		if (material == null)
			return;

		DynamicObject auxptyUnit = material.getDynamicObject("auxptyunit");
		DynamicObject unit = loadEntry.getDynamicObject("unit");
		String unitConvertDir = material.getString("unitconvertdir");
		DynamicObject baseunit = loadEntry.getDynamicObject("baseunit");
		// Falls back to the material's base unit; if both are missing, baseunit.getInt fails, so
		// one of them must be set.
		if (baseunit == null)
			baseunit = material.getDynamicObject("baseunit");
		int basePrecision = baseunit.getInt("precision");
		int basePreAccount = baseunit.getInt("precisionaccount");

		Long materialId = (Long) material.getPkValue();
		Long unitId = unit == null ? null : (Long) unit.getPkValue();
		Long baseUnitId = (Long) baseunit.getPkValue();
		// The rate is looked up before the unit fallback below. A saved row without a unit
		// therefore gets a null rate, and the branches that need unitRate leave the base
		// quantities unchanged.
		Map<Integer, Integer> unitRate = getUnitRate(materialId, unitId, baseUnitId);
		if (unit == null) {
			// When the saved row has no unit, the imported row gets the inventory unit of the
			// material info.
			unit = materialInvInfo.getDynamicObject("inventoryunit");
			entryObj.set("unit", unit);
		}

		// All four values must be non-null, because qtyIsNull calls compareTo and throws on null.
		BigDecimal qty = (BigDecimal) entryObj.get("qty");
		BigDecimal qtyunit2nd = (BigDecimal) entryObj.get("qtyunit2nd");
		BigDecimal checkqty = (BigDecimal) entryObj.get("checkqty");
		BigDecimal checkqtyunit2nd = (BigDecimal) entryObj.get("checkqtyunit2nd");

		// 数量、辅助单位数量、复盘数量、复盘辅单位数量均为0
		if (qtyIsNull(qty) && qtyIsNull(qtyunit2nd) && qtyIsNull(checkqty) && qtyIsNull(checkqtyunit2nd)) {
			// With everything zero, the qty gain and loss use the zero qty and the base gain and
			// loss use ZERO. When recount is on, changeGainAndLossQtly compares the zero recount
			// field instead, so accumulated 10 with adjustment 0 gives a loss of 10.
			changeGainAndLossQtly(qty, entryObj, "qtyacc", "gainqty", "lossqty", "adjustqty", "checkqty", enableCheck, loadEntry);
			changeGainAndLossQtly(BigDecimal.ZERO, entryObj, "baseqtyacc", "basegainqty", "baselossqty", "adjustbaseqty",
					"checkbaseqty", enableCheck, loadEntry);
			if (auxptyUnit != null) {
				changeGainAndLossQtly(qtyunit2nd, entryObj, "qty2ndacc", "gainqty2nd", "lossqty2nd", "adjustqtyunit2nd",
						"checkqtyunit2nd", enableCheck, loadEntry);
			}
			return;
		}
		// 数量、辅助单位数量、复盘数量、复盘辅单位数量均不为0
		if (!qtyIsNull(qty) && !qtyIsNull(qtyunit2nd) && !qtyIsNull(checkqty) && !qtyIsNull(checkqtyunit2nd)) {
			// Example: numerator 12, denominator 1 and qty 2 give baseqty 24, rounded to the base
			// unit's precision with its rounding mode.
			if (unitRate != null) {
				Map.Entry<Integer, Integer> rateEntry = unitRate.entrySet().iterator().next();
				BigDecimal rateKey = new BigDecimal(rateEntry.getKey());
				BigDecimal rateVal = new BigDecimal(rateEntry.getValue());
				BigDecimal baseQty = qty.multiply(rateKey).divide(rateVal, basePrecision,
						PrecisionAccountEnum.getEnumByVal(basePreAccount));
				entryObj.set("baseqty", baseQty);
				BigDecimal checkBaseqty = checkqty.multiply(new BigDecimal(rateEntry.getKey())).divide(
						new BigDecimal(rateEntry.getValue()), basePrecision,
						PrecisionAccountEnum.getEnumByVal(basePreAccount));
				entryObj.set("checkbaseqty", checkBaseqty);
			}
			// Base gain and loss are computed after baseqty is written, so they use the recomputed
			// value rather than the imported one.
			changeGainAndLossQtly(qty, entryObj, "qtyacc", "gainqty", "lossqty", "adjustqty", "checkqty", enableCheck, loadEntry);
			changeGainAndLossQtly(entryObj.getBigDecimal("baseqty"), entryObj, "baseqtyacc", "basegainqty", "baselossqty",
					"adjustbaseqty", "checkbaseqty", enableCheck, loadEntry);
			if (auxptyUnit != null) {
				changeGainAndLossQtly(qtyunit2nd, entryObj, "qty2ndacc", "gainqty2nd", "lossqty2nd", "adjustqtyunit2nd",
						"checkqtyunit2nd", enableCheck, loadEntry);
			}
			return;
		}

		/** 以下情况,必有一个值为0 */
		if (qtyIsNull(qty) && qtyIsNull(qtyunit2nd)) {
			// Without recount, and with both count quantities zero, this row gets no further
			// recomputation.
			if (!enableCheck)
				return;
			// Both recount values are present. qty is zero here, so the computed baseqty is zero
			// too, while checkbaseqty follows checkqty.
			if (!qtyIsNull(checkqty) && !qtyIsNull(checkqtyunit2nd)) {
				changeGainAndLossQtly(qty, entryObj, "qtyacc", "gainqty", "lossqty", "adjustqty", "checkqty", enableCheck,
						loadEntry);
				if (unitRate != null) {
					Map.Entry<Integer, Integer> rateEntry = unitRate.entrySet().iterator().next();
					BigDecimal rateKey = new BigDecimal(rateEntry.getKey());
					BigDecimal rateVal = new BigDecimal(rateEntry.getValue());
					BigDecimal baseQty = qty.multiply(rateKey).divide(rateVal, basePrecision,
							PrecisionAccountEnum.getEnumByVal(basePreAccount));
					entryObj.set("baseqty", baseQty);
					BigDecimal checkBaseqty = checkqty.multiply(rateKey).divide(rateVal, basePrecision,
							PrecisionAccountEnum.getEnumByVal(basePreAccount));
					entryObj.set("checkbaseqty", checkBaseqty);
				}
				changeGainAndLossQtly(entryObj.getBigDecimal("baseqty"), entryObj, "baseqtyacc", "basegainqty", "baselossqty",
						"adjustbaseqty", "checkbaseqty", enableCheck, loadEntry);
				if (auxptyUnit != null) {
					changeGainAndLossQtly(qtyunit2nd, entryObj, "qty2ndacc", "gainqty2nd", "lossqty2nd", "adjustqtyunit2nd",
							"checkqtyunit2nd", enableCheck, loadEntry);
				}
			} else if (!qtyIsNull(checkqty)) {
				// 勾选复盘，只有复盘数量
				calCheck2ndQty(entryObj, unitConvertDir, enableCheck, loadEntry);
			} else {
				// 勾选复盘，只有复盘辅助单位数量
				calCheckQty(entryObj, unitConvertDir, enableCheck, loadEntry);
			}
		} else if (!qtyIsNull(qty)) {
			// 有盘点数量，按盘点数量换算基本单位及辅助单位数量
			qtyChanged(entryObj, unitConvertDir, enableCheck, loadEntry, false);
			// 开启复盘时补算缺失的复盘数量
			handleCheckQty(checkqty, checkqtyunit2nd, entryObj, unitConvertDir, enableCheck, loadEntry);
		} else {
			// 只有盘点辅助单位数量，按辅助单位数量换算
			qty2ndChanged(entryObj, unitConvertDir, enableCheck, loadEntry);
			// 开启复盘时补算缺失的复盘数量
			handleCheckQty(checkqty, checkqtyunit2nd, entryObj, unitConvertDir, enableCheck, loadEntry);
		}

	}

	/**
	 * Runs a recount calculator only when recount is on and at least one recount value is zero.
	 */
	private void handleCheckQty(BigDecimal checkqty, BigDecimal checkqtyunit2nd, DynamicObject entryObj,
			String unitConvertDir, Boolean enableCheck, DynamicObject loadEntry) {
		// 开启复盘时，复盘数量或复盘辅助数量有一个为0才需计算
		if (enableCheck) {
			if (!qtyIsNull(checkqty) && !qtyIsNull(checkqtyunit2nd)) {
				return;
			}
			if (!qtyIsNull(checkqty)) {
				calCheck2ndQty(entryObj, unitConvertDir, enableCheck, loadEntry);
			} else {
				// This branch is also reached when both recount values are zero, and calCheckQty
				// then works from zero inputs.
				calCheckQty(entryObj, unitConvertDir, enableCheck, loadEntry);
			}
		}
	}

	/**
	 * Tests for numeric zero rather than null: compareTo ignores scale, so 0.000 counts as zero,
	 * and a null argument throws NullPointerException.
	 */
	private boolean qtyIsNull(BigDecimal qty) {
		return qty.compareTo(BigDecimal.ZERO) == 0;
	}

	/**
	 * Derives the recount quantities from the recount auxiliary quantity. For direction U2ND_UINV
	 * or UINVANDU2ND, it converts checkqtyunit2nd to checkbaseqty with the aux-to-base rate, then
	 * checkbaseqty to checkqty with the inverse of the unit-to-base rate. For other directions, at
	 * most the auxiliary gain and loss are updated.
	 */
	private void calCheckQty(DynamicObject entryObj, String unitConvertDir, boolean enableCheck, DynamicObject loadEntry) {

		// The material here comes through material.masterid of the saved row, not through
		// MaterialHelper, and the base unit always comes from this material.
		DynamicObject material = loadEntry.getDynamicObject("material.masterid");
		DynamicObject unit = loadEntry.getDynamicObject("unit");
		DynamicObject unit2nd = loadEntry.getDynamicObject("unit2nd");

		DynamicObject baseunit = material.getDynamicObject("baseunit");
		int basePrecision = baseunit.getInt("precision");
		int basePreAccount = baseunit.getInt("precisionaccount");

		Long materialId = (Long) material.getPkValue();
		Long unitId = unit == null ? null : (Long) unit.getPkValue();
		Long baseUnitId = (Long) baseunit.getPkValue();
		Long unit2ndId = unit2nd == null ? null : (Long) unit2nd.getPkValue();

		Map<Integer, Integer> unitRate = getUnitRate(materialId, unitId, baseUnitId);
		Map<Integer, Integer> baseUnit2ndRate = getUnitRate(materialId, unit2ndId, baseUnitId);

		DynamicObject auxptyUnit = material.getDynamicObject("auxptyunit");
		BigDecimal checkqtyunit2nd = entryObj.getBigDecimal("checkqtyunit2nd");
		BigDecimal qtyunit2nd = entryObj.getBigDecimal("qtyunit2nd");
		if (auxptyUnit != null) {
			changeGainAndLossQtly(qtyunit2nd, entryObj, "qty2ndacc", "gainqty2nd", "lossqty2nd", "adjustqtyunit2nd",
					"checkqtyunit2nd", enableCheck, loadEntry);
		}

		boolean isConvert2nd = UnitConvertDirEnum.U2ND_UINV.getValue().equals(unitConvertDir)
				|| UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir);
		if (isConvert2nd) {
			// 按复盘辅助数量换算复盘基本数量，再换算复盘数量
			if (baseUnit2ndRate != null) {
				Map.Entry<Integer, Integer> rateEntry = baseUnit2ndRate.entrySet().iterator().next();
				entryObj.set("checkbaseqty",
						checkqtyunit2nd.multiply(new BigDecimal(rateEntry.getKey())).divide(new BigDecimal(rateEntry.getValue()), basePrecision,
								PrecisionAccountEnum.getEnumByVal(basePreAccount)));
			}
			BigDecimal checkbaseqty = entryObj.getBigDecimal("checkbaseqty");
			entryObj.set("checkbaseqty", checkbaseqty);
			BigDecimal baseqty = entryObj.getBigDecimal("baseqty");
			changeGainAndLossQtly(baseqty, entryObj, "baseqtyacc", "basegainqty", "baselossqty", "adjustbaseqty",
					"checkbaseqty", enableCheck, loadEntry);

			// Stops before the inverse conversion when there is no unit rate or checkbaseqty is
			// zero; checkqty and its gain and loss then stay as they are.
			if (unitRate == null || checkbaseqty.compareTo(BigDecimal.ZERO) == 0)
				return;
			Map.Entry<Integer, Integer> rateEntry = unitRate.entrySet().iterator().next();
			// Inverse conversion: checkqty = checkbaseqty × denominator ÷ numerator. For example,
			// rate 12:1 and checkbaseqty 36 give checkqty 3, rounded to the count unit's
			// precision. unit is non-null here because a rate needs a unitId, and getUnitRate
			// never returns a zero numerator.
			BigDecimal checkqty = checkbaseqty.multiply(new BigDecimal(rateEntry.getValue()))
					.divide(new BigDecimal(rateEntry.getKey()), unit.getInt("precision"),
							PrecisionAccountEnum.getEnumByVal(unit.getInt("precisionaccount")));
			entryObj.set("checkqty", checkqty);
			BigDecimal qty = (BigDecimal) entryObj.get("qty");
			changeGainAndLossQtly(qty, entryObj, "qtyacc", "gainqty", "lossqty", "adjustqty", "checkqty", enableCheck, loadEntry);
		}
	}

	/**
	 * Derives the other quantities from checkqty. checkbaseqty comes from the unit-to-base rate,
	 * baseqty comes from qty by the same rate, and, for direction UINV_U2ND or UINVANDU2ND,
	 * checkqtyunit2nd comes from the unit-to-aux rate when it was zero. Gain and loss for each
	 * unit are refreshed after that unit's values are set.
	 */
	private void calCheck2ndQty(DynamicObject entryObj, String unitConvertDir, boolean enableCheck,
			DynamicObject loadEntry) {

		DynamicObject material = loadEntry.getDynamicObject("material.masterid");
		DynamicObject unit = loadEntry.getDynamicObject("unit");
		DynamicObject unit2nd = loadEntry.getDynamicObject("unit2nd");

		DynamicObject baseunit = material.getDynamicObject("baseunit");
		int basePrecision = baseunit.getInt("precision");
		int basePreAccount = baseunit.getInt("precisionaccount");

		Long materialId = (Long) material.getPkValue();
		Long unitId = unit == null ? null : (Long) unit.getPkValue();
		Long baseUnitId = (Long) baseunit.getPkValue();
		Long unit2ndId = unit2nd == null ? null : (Long) unit2nd.getPkValue();

		Map<Integer, Integer> unitRate = getUnitRate(materialId, unitId, baseUnitId);
		// The target unit is the saved row's unit2nd; a null unit2nd gives a null rate and skips
		// the auxiliary conversion.
		Map<Integer, Integer> unitUnit2ndRate = getUnitRate(materialId, unitId, unit2ndId);

		BigDecimal checkqty = (BigDecimal) entryObj.get("checkqty");
		if (!qtyIsNull(checkqty) && enableCheck && unitRate != null) {
			Map.Entry<Integer, Integer> rateEntry = unitRate.entrySet().iterator().next();
			entryObj.set("checkbaseqty",
					checkqty.multiply(new BigDecimal(rateEntry.getKey())).divide(new BigDecimal(rateEntry.getValue()), basePrecision,
							PrecisionAccountEnum.getEnumByVal(basePreAccount)));
		}
		BigDecimal qty = (BigDecimal) entryObj.get("qty");
		changeGainAndLossQtly(qty, entryObj, "qtyacc", "gainqty", "lossqty", "adjustqty", "checkqty", enableCheck, loadEntry);

		if (unitRate != null) {
			Map.Entry<Integer, Integer> rateEntry = unitRate.entrySet().iterator().next();
			// Base quantity follows qty even when qty is zero, which makes baseqty zero.
			entryObj.set("baseqty", qty.multiply(new BigDecimal(rateEntry.getKey())).divide(new BigDecimal(rateEntry.getValue()),
					basePrecision, PrecisionAccountEnum.getEnumByVal(basePreAccount)));
		}
		changeGainAndLossQtly(entryObj.getBigDecimal("baseqty"), entryObj, "baseqtyacc", "basegainqty", "baselossqty",
				"adjustbaseqty", "checkbaseqty", enableCheck, loadEntry);

		boolean isConvert = UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir)
				|| UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir);
		if (isConvert) {
			BigDecimal checkqtyunit2nd = (BigDecimal) entryObj.get("checkqtyunit2nd");
			// Only a zero imported checkqtyunit2nd is replaced, so an imported nonzero value is
			// kept.
			if (!qtyIsNull(checkqty) && qtyIsNull(checkqtyunit2nd) && enableCheck && unitUnit2ndRate != null) {
				Map.Entry<Integer, Integer> rateEntry = unitUnit2ndRate.entrySet().iterator().next();
				entryObj.set("checkqtyunit2nd", checkqty.multiply(new BigDecimal(rateEntry.getKey()))
						.divide(new BigDecimal(rateEntry.getValue()), unit2nd.getInt("precision"),
								PrecisionAccountEnum.getEnumByVal(unit2nd.getInt("precisionaccount"))));
			}
			BigDecimal qtyunit2nd = (BigDecimal) entryObj.get("qtyunit2nd");
			changeGainAndLossQtly(qtyunit2nd, entryObj, "qty2ndacc", "gainqty2nd", "lossqty2nd", "adjustqtyunit2nd",
					"checkqtyunit2nd", enableCheck, loadEntry);
		}
	}

	/**
	 * Handles a row where only the auxiliary count quantity was imported. For direction U2ND_UINV
	 * or UINVANDU2ND, it converts qtyunit2nd to baseqty, then baseqty to qty, and passes on to
	 * qtyChanged with fromQty2ndChanged true. For other directions, qty and base gain and loss are
	 * recomputed from a zero new value.
	 */
	private void qty2ndChanged(DynamicObject entryObj, String unitConvertDir, boolean enableCheck, DynamicObject loadEntry) {

		DynamicObject material = loadEntry.getDynamicObject("material.masterid");
		DynamicObject unit = loadEntry.getDynamicObject("unit");
		DynamicObject unit2nd = loadEntry.getDynamicObject("unit2nd");

		DynamicObject baseunit = material.getDynamicObject("baseunit");
		int basePrecision = baseunit.getInt("precision");
		int basePreAccount = baseunit.getInt("precisionaccount");

		Long materialId = (Long) material.getPkValue();
		Long unitId = unit == null ? null : (Long) unit.getPkValue();
		Long baseUnitId = (Long) baseunit.getPkValue();
		Long unit2ndId = unit2nd == null ? null : (Long) unit2nd.getPkValue();

		Map<Integer, Integer> unitRate = getUnitRate(materialId, unitId, baseUnitId);
		Map<Integer, Integer> baseUnit2ndRate = getUnitRate(materialId, unit2ndId, baseUnitId);

		BigDecimal qtyunit2nd = entryObj.getBigDecimal("qtyunit2nd");
		// The auxiliary gain and loss are set first, from the imported qtyunit2nd, before any
		// conversion.
		changeGainAndLossQtly(qtyunit2nd, entryObj, "qty2ndacc", "gainqty2nd", "lossqty2nd", "adjustqtyunit2nd",
				"checkqtyunit2nd", enableCheck, loadEntry);

		boolean isConvert2nd = UnitConvertDirEnum.U2ND_UINV.getValue().equals(unitConvertDir)
				|| UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir);
		if (isConvert2nd) {
			// 按辅助数量换算基本数量，再换算盘点数量
			BigDecimal baseQty = loadEntry.getBigDecimal("baseqty");
			if (baseUnit2ndRate != null) {
				Map.Entry<Integer, Integer> rateEntry = baseUnit2ndRate.entrySet().iterator().next();
				baseQty = qtyunit2nd.multiply(new BigDecimal(rateEntry.getKey()))
						.divide(new BigDecimal(rateEntry.getValue()), basePrecision,
								PrecisionAccountEnum.getEnumByVal(basePreAccount));
				entryObj.set("baseqty", baseQty);
			}

			// With no unit rate or a zero base quantity, qty is not derived and qtyChanged is not
			// called.
			if (unitRate == null || baseQty.compareTo(BigDecimal.ZERO) == 0)
				return;

			Map.Entry<Integer, Integer> unitRateEntry = unitRate.entrySet().iterator().next();
			// Example: rate 12:1 and baseQty 24 give qty = 24 × 1 ÷ 12 = 2, rounded to the count
			// unit's precision.
			BigDecimal qty = baseQty.multiply(new BigDecimal(unitRateEntry.getValue()))
					.divide(new BigDecimal(unitRateEntry.getKey()), unit.getInt("precision"),
							PrecisionAccountEnum.getEnumByVal(unit.getInt("precisionaccount")));
			entryObj.set("qty", qty);

			qtyChanged(entryObj, unitConvertDir, enableCheck, loadEntry, true);
		} else {
			// With recount on, changeGainAndLossQtly replaces this zero with the recount value.
			changeGainAndLossQtly(BigDecimal.ZERO, entryObj, "qtyacc", "gainqty", "lossqty", "adjustqty", "checkqty",
					enableCheck, loadEntry);
			changeGainAndLossQtly(BigDecimal.ZERO, entryObj, "baseqtyacc", "basegainqty", "baselossqty", "adjustbaseqty",
					"checkbaseqty", enableCheck, loadEntry);
		}
	}

	/**
	 * Treats qty on the imported row as the source. baseqty and, with recount on, checkbaseqty
	 * follow it by the unit-to-base rate. For direction UINV_U2ND or UINVANDU2ND, zero auxiliary
	 * quantities are filled from qty and checkqty. Gain and loss are refreshed for qty, then the
	 * auxiliary unit, then the base unit.
	 */
	private void qtyChanged(DynamicObject entryObj, String unitConvertDir, boolean enableCheck, DynamicObject loadEntry,
			Boolean fromQty2ndChanged) {

		DynamicObject material = loadEntry.getDynamicObject("material.masterid");
		DynamicObject unit = loadEntry.getDynamicObject("unit");
		// Unlike the other calculators, the auxiliary unit here is the material's auxptyunit
		// rather than the saved row's unit2nd.
		DynamicObject unit2nd = material.getDynamicObject("auxptyunit");
		DynamicObject baseunit = material.getDynamicObject("baseunit");
		int basePrecision = baseunit.getInt("precision");
		int basePreAccount = baseunit.getInt("precisionaccount");

		Long materialId = (Long) material.getPkValue();
		Long unitId = unit == null ? null : (Long) unit.getPkValue();
		Long baseUnitId = (Long) baseunit.getPkValue();
		Long unit2ndId = unit2nd == null ? null : (Long) unit2nd.getPkValue();

		Map<Integer, Integer> unitRate = getUnitRate(materialId, unitId, baseUnitId);
		Map<Integer, Integer> unitUnit2ndRate = getUnitRate(materialId, unitId, unit2ndId);

		BigDecimal qty = entryObj.getBigDecimal("qty");
		// If unitRate is missing, baseQty stays as read from the imported row and is still used
		// for the base gain and loss at the end.
		BigDecimal baseQty = entryObj.getBigDecimal("baseqty");
		BigDecimal checkqty = entryObj.getBigDecimal("checkqty");
		BigDecimal qtyunit2nd = entryObj.getBigDecimal("qtyunit2nd");
		BigDecimal checkqtyunit2nd = entryObj.getBigDecimal("checkqtyunit2nd");

		boolean isConvert = UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir)
				|| UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir);
		if (unitRate != null) {
			Map.Entry<Integer, Integer> rateEntry = unitRate.entrySet().iterator().next();
			BigDecimal rateKey = new BigDecimal(rateEntry.getKey());
			BigDecimal rateVal = new BigDecimal(rateEntry.getValue());
			baseQty = qty.multiply(rateKey).divide(rateVal, basePrecision,
					PrecisionAccountEnum.getEnumByVal(basePreAccount));
			entryObj.set("baseqty", baseQty);
			// checkqty must be non-null here when recount is on, because it is multiplied
			// directly.
			if (enableCheck) {
				BigDecimal checkBaseqty = checkqty.multiply(new BigDecimal(rateEntry.getKey())).divide(
						new BigDecimal(rateEntry.getValue()), basePrecision,
						PrecisionAccountEnum.getEnumByVal(basePreAccount));
				entryObj.set("checkbaseqty", checkBaseqty);
			}
		}

		changeGainAndLossQtly(qty, entryObj, "qtyacc", "gainqty", "lossqty", "adjustqty", "checkqty", enableCheck, loadEntry);

		// Skipped when called from qty2ndChanged, which has already set the auxiliary gain and
		// loss from the imported auxiliary value.
		if (isConvert && !fromQty2ndChanged) {
			if (qtyIsNull(qtyunit2nd)) {
				if (unitUnit2ndRate != null) {
					Map.Entry<Integer, Integer> rateEntry = unitUnit2ndRate.entrySet().iterator().next();
					// The auxiliary quantity is only filled in when it was left at zero, so an
					// imported nonzero value is kept. Rounding uses the auxiliary unit's precision.
					qtyunit2nd = qty.multiply(new BigDecimal(rateEntry.getKey())).divide(new BigDecimal(rateEntry.getValue()),
							unit2nd.getInt("precision"), PrecisionAccountEnum.getEnumByVal(unit2nd.getInt("precisionaccount")));
				}
				// When no unit-to-aux rate exists, this writes the zero back unchanged.
				entryObj.set("qtyunit2nd", qtyunit2nd);
			}
			if (qtyIsNull(checkqtyunit2nd) && enableCheck) {
				if (unitUnit2ndRate != null) {
					Map.Entry<Integer, Integer> rateEntry = unitUnit2ndRate.entrySet().iterator().next();
					checkqtyunit2nd = checkqty.multiply(new BigDecimal(rateEntry.getKey()))
							.divide(new BigDecimal(rateEntry.getValue()), unit2nd.getInt("precision"),
									PrecisionAccountEnum.getEnumByVal(unit2nd.getInt("precisionaccount")));
				}
				entryObj.set("checkqtyunit2nd", checkqtyunit2nd);
			}
			changeGainAndLossQtly(qtyunit2nd, entryObj, "qty2ndacc", "gainqty2nd", "lossqty2nd", "adjustqtyunit2nd",
					"checkqtyunit2nd", enableCheck, loadEntry);
		}
		// Base gain and loss run last, after baseqty and checkbaseqty are final.
		changeGainAndLossQtly(baseQty, entryObj, "baseqtyacc", "basegainqty", "baselossqty", "adjustbaseqty",
				"checkbaseqty", enableCheck, loadEntry);
	}

	/**
	 * 更新需要的盘盈盘亏数量的字段
	 * 
	 * @param newValue
	 *            //盘点数量或复盘数量新值
	 * @param entryObj
	 * @param accField
	 *            //盘点数量累计字段
	 * @param gainField
	 *            //盘盈数量字段
	 * @param lossField
	 *            // 盘亏数量字段
	 * @param adjustField
	 *            // 调整数量字段
	 * @param checkField
	 *            // 复盘数量字段
	 */
	private void changeGainAndLossQtly(BigDecimal newValue, DynamicObject entryObj, String accField, String gainField,
			String lossField, String adjustField, String checkField, Boolean enablecheck, DynamicObject loadEntry) {

		BigDecimal gainQty = BigDecimal.ZERO;
		BigDecimal lossQty = BigDecimal.ZERO;

		// The recount value comes from the imported row, while the accumulated and adjustment
		// quantities come from the saved row; all three must be non-null.
		BigDecimal checkqty = (BigDecimal) entryObj.get(checkField);
		BigDecimal adjustqty = (BigDecimal) loadEntry.get(adjustField);
		BigDecimal acc = (BigDecimal) loadEntry.get(accField);
		BigDecimal countAcc = acc.add(adjustqty); // 盘点数量 = 盘点数量累计 + 调整数量

		// With recount on, the passed value is ignored and the recount quantity is compared
		// instead.
		if (enablecheck)
			newValue = checkqty;

		// The same difference, newValue − countAcc, serves both fields. Example: acc 10 and adjust
		// 2 give countAcc 12; newValue 15 puts 3 into gain, and newValue 9 gives −3, whose
		// absolute value 3 goes to loss.
		gainQty = lossQty = newValue.subtract(acc).subtract(adjustqty);

		// Negative book quantity: any non-negative count is a gain, e.g. countAcc −5 and newValue
		// 3 give gain 8. If both countAcc and newValue are negative, no branch matches and the
		// gain and loss fields keep their earlier values.
		if (newValue.compareTo(BigDecimal.ZERO) >= 0 && countAcc.compareTo(BigDecimal.ZERO) < 0) {
			entryObj.set(gainField, gainQty);
			entryObj.set(lossField, BigDecimal.ZERO);
		}

		if (newValue.compareTo(countAcc) >= 0 && countAcc.compareTo(BigDecimal.ZERO) >= 0) {
			entryObj.set(gainField, gainQty);
			entryObj.set(lossField, BigDecimal.ZERO);
		}

		if (newValue.compareTo(countAcc) < 0 && countAcc.compareTo(BigDecimal.ZERO) >= 0) {
			entryObj.set(gainField, BigDecimal.ZERO);
			entryObj.set(lossField, lossQty.abs());
		}
	}

	/**
	 * Runs the header checks in a fixed order; each adds its result under the bill id in
	 * validateResults.
	 */
	private void checkHeader(DynamicObject billObj, ValidateResultCollection validateResults) {
		// 库管员
		checkOperator(billObj, validateResults);
		// 盘点人
		checkChecker(billObj, validateResults, "checker");
		// 复盘人
		checkChecker(billObj, validateResults, "checker2nd");
		// 部门
		checkDept(billObj, validateResults);
		// 批注
		checkComment(billObj, validateResults);
	}

	private void checkEntry(DynamicObject billObj, DynamicObject entryObj, ValidateResultCollection validateResults) {
		checkEntryNumeric(billObj, entryObj, validateResults);
	}

	private void checkEntryNumeric(DynamicObject billObj, DynamicObject entryObj,
			ValidateResultCollection validateResults) {
		String billId = String.valueOf(billObj.getPkValue());
		// 盘点数量
		checkQty(entryObj, billId, validateResults);
		// 复盘数量
		checkQty2nd(entryObj, billId, validateResults);
	}

	private void checkLoadConfigCodeAndTrackNum(DynamicObject billObj, DynamicObject loadEntry,
			DynamicObject modelEntry, ValidateResultCollection validateResults) {
		String billId = String.valueOf(billObj.getPkValue());

		DynamicObject loadConfiguredCode = loadEntry.getDynamicObject("configuredcode");
		DynamicObject loadTrackNumber = loadEntry.getDynamicObject("tracknumber");
		DynamicObject modelConfiguredCode = modelEntry.getDynamicObject("configuredcode");
		DynamicObject modelTrackNumber = modelEntry.getDynamicObject("tracknumber");

		// This compares the referenced ids. Any difference between the saved row and the
		// imported row is reported as an error.
		if (!Objects.equals(pkOf(loadConfiguredCode), pkOf(modelConfiguredCode))
				|| !Objects.equals(pkOf(loadTrackNumber), pkOf(modelTrackNumber))) {
			ValidateResult validateResult = new ValidateResult();
			String errMsg = ResManager.loadKDString("仅手工新增行允许‘跟踪号’、‘配置号’字段引入。", "InvCountImptValidator_8",
					"scmc-im-opplugin");
			validateResult.setErrValResult(errMsg);
			validateResults.addValidateResult(billId, validateResult);
		}
	}

	/**
	 * Maps a missing reference to null, so Objects.equals treats two empty fields as equal and
	 * such a row passes.
	 */
	private static Object pkOf(DynamicObject obj) {
		return obj == null ? null : obj.getPkValue();
	}

	/**
	 * The range rule lives in ImptValidateHelper.checkQty; its result is added whether or not it
	 * is valid.
	 */
	protected void checkQty(DynamicObject entryObj, String billId, ValidateResultCollection validateResults) {
		BigDecimal qty = (BigDecimal) entryObj.get("qty");
		BigDecimal qtyunit2nd = (BigDecimal) entryObj.get("qtyunit2nd");
		ValidateResult validateResult = ImptValidateHelper.checkQty(qty, qtyunit2nd);
		validateResults.addValidateResult(billId, validateResult);
	}

	protected void checkQty2nd(DynamicObject entryObj, String billId, ValidateResultCollection validateResults) {
		BigDecimal checkqty = (BigDecimal) entryObj.get("checkqty");
		BigDecimal checkqtyunit2nd = (BigDecimal) entryObj.get("checkqtyunit2nd");
		ValidateResult validateResult = checkQty2nd(checkqty, checkqtyunit2nd);
		validateResults.addValidateResult(billId, validateResult);
	}

	/**
	 * Accepts values from 0 to 9999999999999 inclusive. checkqty is tested first, and a failure
	 * there returns at once, so at most one message is produced per row. Both arguments must be
	 * non-null, since compareTo with null throws. Example: checkqty −1 gives the
	 * InvCountImptValidator_17 message.
	 */
	public static ValidateResult checkQty2nd(BigDecimal checkqty, BigDecimal checkqtyunit2nd) {
		ValidateResult valResultInfo = new ValidateResult();
		BigDecimal maxValue = new BigDecimal("9999999999999");
		if (maxValue.compareTo(checkqty) < 0 || BigDecimal.ZERO.compareTo(checkqty) > 0) {
			String errMsg = ResManager.loadKDString("请输入取值范围为【0<=复盘数量<=9999999999999】的数量",
					"InvCountImptValidator_17", "scmc-im-opplugin");
			valResultInfo.setErrValResult(errMsg);
			return valResultInfo;
		}

		if (maxValue.compareTo(checkqtyunit2nd) < 0 || BigDecimal.ZERO.compareTo(checkqtyunit2nd) > 0) {
			String errMsg = ResManager.loadKDString("请输入取值范围为【0<=复盘辅助数量<=9999999999999】的辅助数量",
					"InvCountImptValidator_18", "scmc-im-opplugin");
			valResultInfo.setErrValResult(errMsg);
		}
		return valResultInfo;
	}

	/**
	 * Skips bills without an org. Operator groups are fetched per org and group type "KCZ" and
	 * cached, so bills of the same org reuse one lookup.
	 */
	protected void checkOperator(DynamicObject billObj, ValidateResultCollection validateResults) {
		DynamicObject org = billObj.getDynamicObject("org");
		if (org == null) {
			return;
		}
		long orgId = org.getLong("id");
		Map<Long, Set<Long>> operatorGroupMapping = this.getOrgOperatorGroupMapping(orgId, operatorGrpType);
		log.info("盘点表引入库管员：operatorGroupMapping:" + operatorGroupMapping);
		ValidateResult validateResult = ImptValidateHelper.checkOperator(operatorGrpType, billObj,
				operatorGroupMapping);
		String billId = String.valueOf(billObj.getLong("id"));
		validateResults.addValidateResult(billId, validateResult);
	}

	/**
	 * Checks the person in the given header field. The recounter is checked only when the bill has
	 * recount on, and a missing person is accepted. An error is raised when the person's invalid
	 * field is true or the group type is not "KCZ", with a separate message for the recounter.
	 */
	protected void checkChecker(DynamicObject billObj, ValidateResultCollection validateResults, String checkerString) {

		String billId = String.valueOf(billObj.getLong("id"));
		// enablecheck is unboxed in the check below, so it must be present on the imported bill.
		Boolean enableCheck = (Boolean) billObj.get("enablecheck");
		DynamicObject operator = billObj.getDynamicObject(checkerString);
		boolean checkOperator = !enableCheck && checkerString.equals("checker2nd");
		if (operator == null || checkOperator)
			return;

		// valid holds the value of the invalid field, so true here triggers the error; opergrptype
		// must be non-null for the equals call.
		boolean valid = (Boolean) operator.get("invalid");
		String opergrptype = (String) operator.get("opergrptype");
		if (valid || !opergrptype.equals(operatorGrpType)) {
			ValidateResult validateResult = new ValidateResult();
			String msg = ResManager.loadKDString("盘点人失效或者所属业务组类型不是库管组", "InvCountImptValidator_0",
					"scmc-im-opplugin");
			if (checkerString.equals("checker2nd")) {
				msg = ResManager.loadKDString("复盘人失效或者所属业务组类型不是库管组", "InvCountImptValidator_1",
						"scmc-im-opplugin");
			}
			validateResult.setErrValResult(msg);
			validateResults.addValidateResult(billId, validateResult);
		}
	}

	/**
	 * Caches results per "orgId_groupType" key. A null result from the helper is stored but
	 * treated as missing, so the next call fetches it again.
	 */
	public Map<Long, Set<Long>> getOrgOperatorGroupMapping(Long orgId, String operatorGrpType) {
		String key = orgId + "_" + operatorGrpType;
		if (orgOperatorGroupMapping.get(key) == null) {
			Map<Long, Set<Long>> orgToOperatorGroup = ImptDataSourceHelper.getOrgToOperatorGroup(orgId,
					operatorGrpType);
			orgOperatorGroupMapping.put(key, orgToOperatorGroup);
			orgOperatorGroupMapping.putIfAbsent(key, orgToOperatorGroup);
		}
		return orgOperatorGroupMapping.get(key);
	}

	/**
	 * Skips bills without an org. When the mapping has no entry for the org, a null list is passed
	 * to ImptValidateHelper.checkDept.
	 */
	protected void checkDept(DynamicObject billObj, ValidateResultCollection validateResults) {

		DynamicObject org = billObj.getDynamicObject("org");
		if (org == null) {
			return;
		}

		// Departments are looked up for all orgs cached so far.
		List<Long> invDepts = getOrgDeptMapping().get((Long) org.getPkValue());
		ValidateResult validateResult = ImptValidateHelper.checkDept(billObj, invDepts);
		String billId = String.valueOf(billObj.getPkValue());
		validateResults.addValidateResult(billId, validateResult);
	}

	/**
	 * Reloads departments for every cached org whenever the current map lacks a key for any of
	 * them. If the helper's result has no key for some org, this condition stays true and each
	 * call reloads.
	 */
	public Map<Long, List<Long>> getOrgDeptMapping() {
		if (orgDeptMapping == null || !orgDeptMapping.keySet().containsAll(orgIds)) {
			orgDeptMapping = ImptDataSourceHelper.getOrgToDepts1(orgIds);
		}
		return orgDeptMapping;
	}

	/**
	 * Bills without an org add nothing, so they never trigger a department reload.
	 */
	protected void cacheOrgIds(DynamicObject billObj) {
		DynamicObject org = billObj.getDynamicObject("org");
		if (org != null) {
			orgIds.add((Long) org.getPkValue());
		}
	}

	/**
	 * Reads the comment field as a map of strings. Only failing results are added, so a valid or
	 * empty comment leaves the bill's results unchanged.
	 */
	@SuppressWarnings("unchecked")
	protected void checkComment(DynamicObject billObj, ValidateResultCollection validateResults) {
		String billId = String.valueOf(billObj.getPkValue());
		Map<String, String> commentData = (Map<String, String>) billObj.get("comment");
		checkCommentData(billId, validateResults, commentData);
	}

	private void checkCommentData(String billId, ValidateResultCollection validateResults,
			Map<String, String> commentData) {
		if (commentData == null || commentData.isEmpty()) {
			return;
		}
		ValidateResult valCommRes = ImptValidateHelper.checkComment(commentData);
		if (!valCommRes.getIsVaild()) {
			validateResults.addValidateResult(billId, valCommRes);
		}

	}

	protected void checkEntryDate(DynamicObject billObj, DynamicObject entryObj,
			ValidateResultCollection validateResults) {
		String billId = String.valueOf(billObj.getLong("id"));
		checkProduceDateAndExpiryDate(entryObj, billId, validateResults);
	}

	/**
	 * Rows without a material skip the produce and expiry date check.
	 */
	protected void checkProduceDateAndExpiryDate(DynamicObject entryObj, String billId,
			ValidateResultCollection validateResults) {
		DynamicObject materialInfo = entryObj.getDynamicObject("material");
		if (materialInfo == null) {
			return;
		}
		ValidateResult validateResult = ImptValidateHelper.checkProduceDateAndExpiryDate(entryObj);
		validateResults.addValidateResult(billId, validateResult);
	}

	/**
	 * Returns null when any id is null, or when no conversion with a nonzero numerator exists.
	 * Such misses are not cached, so the lookup repeats on the next call. Hits are stored as a
	 * one-entry map, e.g. a 12/1 conversion becomes {12=1}.
	 */
	private Map<Integer, Integer> getUnitRate(Long materialId, Long unitId, Long baseUnitId) {
		if (materialId == null || unitId == null || baseUnitId == null)
			return null;
		// The key keeps material, from-unit and to-unit in order, so unit-to-base and base-to-unit
		// rates are separate entries.
		String key = IMStringUtils.append("", materialId, "_", unitId, "_", baseUnitId);
		if (!unitRateConv.containsKey(key)) {
			DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, unitId, baseUnitId);
			if (muConv == null || muConv.getInt("numerator") == 0)
				return null;
			unitRateConv.put(key, Collections.singletonMap(muConv.getInt("numerator"), muConv.getInt("denominator")));
		}
		return unitRateConv.get(key);
	}

}
