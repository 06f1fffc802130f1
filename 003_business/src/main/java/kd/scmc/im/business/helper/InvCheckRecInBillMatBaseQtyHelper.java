/*
 * Compares each entry's stored base quantity with its quantity converted to the base unit. On
 * submit, mismatches are corrected in memory and the changed bills are saved in one update. On any
 * other operation, all mismatches are gathered and thrown together, and nothing is saved.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 收货、入库单分录的基本数量检查：基本数量应等于数量由计量单位换算成基本单位的结果
 */
public class InvCheckRecInBillMatBaseQtyHelper {

	/**
	 * 提交时矫正不一致的基本数量并保存；其他操作遇到不一致时报错（回滚操作）。没有换算关系的分录不检查
	 */
	public static void checkBaseQtyList(DynamicObject[] bills, String operationKey) {
		// Only the "submit" operation key corrects. Any other key, including null, only checks.
		boolean correct = "submit".equals(operationKey);
		List<DynamicObject> corrected = new ArrayList<>(bills.length);
		StringBuilder errors = new StringBuilder();
		for (DynamicObject bill : bills) {
			boolean changed = false;
			for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
				BigDecimal baseQty = getBaseQty(entry);
				// compareTo ignores scale, so 5 and 5.00 count as equal.
				if (baseQty == null || baseQty.compareTo(entry.getBigDecimal("baseqty")) == 0) {
					continue;
				}
				if (correct) {
					entry.set("baseqty", baseQty);
					changed = true;
				} else {
					errors.append(String.format(ResManager.loadKDString("单据%1$s第%2$s行的基本数量%3$s与数量换算的基本数量%4$s不一致。",
							"InvCheckRecInBillMatBaseQtyHelper_0", "scmc-im-business"), bill.getString("billno"),
							entry.getInt("seq"), entry.getBigDecimal("baseqty").toPlainString(), baseQty.toPlainString()))
							.append('\n');
				}
			}
			if (changed) {
				corrected.add(bill);
			}
		}
		// Errors are collected only when not correcting, so this throw and the save below never
		// both happen.
		if (errors.length() > 0) {
			throw new KDBizException(errors.toString().trim());
		}
		if (!corrected.isEmpty()) {
			// Only bills with at least one corrected entry are saved.
			SaveServiceHelper.update(corrected.toArray(new DynamicObject[0]));
		}
	}

	/** 数量换算的基本数量；缺物料、单位或换算关系时为 null */
	private static BigDecimal getBaseQty(DynamicObject entry) {
		DynamicObject material = MaterialHelper.getMaterialByMatBiz(entry.getDynamicObject("material"));
		DynamicObject unit = entry.getDynamicObject("unit");
		DynamicObject baseUnit = entry.getDynamicObject("baseunit");
		BigDecimal qty = entry.getBigDecimal("qty");
		if (material == null || unit == null || baseUnit == null) {
			return null;
		}
		BigDecimal baseQty = BillUnitAndQtytHelper.getDesQtyConv(material, unit, qty, baseUnit);
		// A zero result for a nonzero quantity means no conversion was found, so the entry is
		// skipped. A zero quantity legitimately converts to zero.
		return baseQty.signum() == 0 && qty.signum() != 0 ? null : baseQty;
	}
}
