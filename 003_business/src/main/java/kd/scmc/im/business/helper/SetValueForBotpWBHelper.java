/*
 * Seeds the write-back quantity fields on "billentry" rows. Three "done" pairs start at zero, and
 * three "remaining" pairs start at the row's quantity and base quantity. Imported bills are
 * written straight onto the entity. Copied, API-created and quantity-changed rows are written
 * through the data model one row at a time.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 采购入库类单据的反写数量初值：已退货、已计价、已核销为 0，剩余可退、剩余可计价、未核销为（基本）数量
 */
public class SetValueForBotpWBHelper {

	private static final String ENTRY = "billentry";

	/** 引入（导入、下推）生成的单据，逐行赋初值 */
	public static void purInSetValueByImport(DynamicObject bill) {
		for (DynamicObject entry : bill.getDynamicObjectCollection(ENTRY)) {
			BigDecimal qty = entry.getBigDecimal("qty");
			BigDecimal baseQty = entry.getBigDecimal("baseqty");
			for (Object[] pair : pairs(qty, baseQty)) {
				entry.set((String) pair[0], pair[1]);
			}
		}
	}

	/** 数量或单位改变的行重新赋初值 */
	public static void purInSetValueByQtyChange(IDataModel model, int row) {
		// A value that is not a BigDecimal, null included, counts as zero, so a blank row gets all
		// twelve fields set to zero.
		BigDecimal qty = toDecimal(model.getValue("qty", row));
		BigDecimal baseQty = toDecimal(model.getValue("baseqty", row));
		for (Object[] pair : pairs(qty, baseQty)) {
			model.setValue((String) pair[0], pair[1], row);
		}
	}

	/** 复制生成的单据，每行赋初值 */
	public static void purInAfterCopyData(IDataModel model) {
		int count = model.getEntryRowCount(ENTRY);
		for (int row = 0; row < count; row++) {
			purInSetValueByQtyChange(model, row);
		}
	}

	/** 非下推（如接口）生成的单据，每行赋初值 */
	public static void purInSetValueByWabApi(IDataModel model) {
		// Uses the same per-row seeding as copied bills.
		purInAfterCopyData(model);
	}

	/** 字段与初值 */
	private static Object[][] pairs(BigDecimal q, BigDecimal b) {
		BigDecimal zero = BigDecimal.ZERO;
		return new Object[][] { { "returnqty", zero }, { "returnbaseqty", zero }, { "remainreturnqty", q },
				{ "remainreturnbaseqty", b }, { "joinpriceqty", zero }, { "joinpricebaseqty", zero },
				{ "remainjoinpriceqty", q }, { "remainjoinpricebaseqty", b }, { "verifyqty", zero },
				{ "verifybaseqty", zero }, { "unverifyqty", q }, { "unverifybaseqty", b } };
	}

	private static BigDecimal toDecimal(Object value) {
		return value instanceof BigDecimal ? (BigDecimal) value : BigDecimal.ZERO;
	}
}
