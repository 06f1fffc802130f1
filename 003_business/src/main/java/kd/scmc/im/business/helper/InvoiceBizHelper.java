/*
 * Sets a default invoice business type on a purchase receipt bill. It also recomputes each entry's
 * deductible input tax from that type's deductible rate, which is given as a percentage.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.consts.BigDecimalConstants;

/**
 * 采购入库单的发票业务类型（invoicebiztype，bd_invoicebiztype）与进项税可抵扣计算
 */
public class InvoiceBizHelper {

	private static final String INVOICE_BIZ_TYPE = "bd_invoicebiztype";

	/**
	 * 单据没有发票业务类型时，取默认（isdefault）且可用（enable 不为 "0"）的一个
	 */
	public static void handleInvoiceBizNull(DynamicObject bill, String appId) {
		if (bill.getDynamicObject("invoicebiztype") != null) {
			return;
		}
		DynamicObject[] defaults = BusinessDataServiceHelper.load(INVOICE_BIZ_TYPE, "id,number,isdefault,enable,deductiblerate",
				new QFilter("isdefault", "=", Boolean.TRUE).and("enable", "!=", "0").toArray());
		// If several defaults exist, the first one loaded is used. If there are none, the field
		// stays empty.
		if (defaults.length > 0) {
			bill.set("invoicebiztype", defaults[0]);
		}
	}

	/**
	 * 按发票业务类型的可抵扣率重算分录：可抵扣率、可抵扣税额（本位币）= 本位币税额 × 可抵扣率%，进项转出成本 = 本位币税额 - 可抵扣税额
	 */
	public static void handleAlgorithmSubmit(DynamicObject bill) {
		DynamicObject invoiceBiz = bill.getDynamicObject("invoicebiztype");
		if (invoiceBiz == null) {
			return;
		}
		BigDecimal rate = invoiceBiz.getBigDecimal("deductiblerate");
		for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
			// Tax in base currency is the amount with tax minus the amount.
			BigDecimal curTax = entry.getBigDecimal("curamountandtax").subtract(entry.getBigDecimal("curamount"));
			// Tax 130.00 at rate 9 gives 130 × 9 / 100 = 11.70, rounded half-up to 2 places. The
			// transfer-out cost is then 118.30.
			BigDecimal deductible = curTax.multiply(rate).divide(BigDecimalConstants.ONEHUNDRED, 2, RoundingMode.HALF_UP);
			entry.set("deductiblerate", rate);
			entry.set("curdeductibleamt", deductible);
			// Deductible plus transfer-out cost always equals the tax, so any rounding lands in
			// the cost.
			entry.set("intercostamt", curTax.subtract(deductible));
		}
	}
}
