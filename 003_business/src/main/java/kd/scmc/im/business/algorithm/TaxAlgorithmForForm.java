/*
 * Recomputes the price and amount fields of billentry rows in the form model after a value change.
 * calByChange sends head fields to a pass over every row and entry fields to the changed rows
 * only. calRow derives price and tax-inclusive price from each other and applies the discount. It
 * computes amounts at the settlement currency's precisions, converts them by exchangerate to the
 * local currency's precision, and writes all results back in one init block.
 */
package kd.scmc.im.business.algorithm;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.scmc.im.consts.BigDecimalConstants;
import kd.scmc.im.enums.DiscountTypeEnum;

/**
 * 单据界面的价税计算：分录（billentry）的单价、含税单价、实际单价、金额、税额、价税合计、折扣额及本位币金额。
 * <p>
 * 表头 istax 为含税录入时以含税单价为准，否则以单价为准；改单价或含税单价时以所改的为准。折扣方式 A 为折扣率（%），B 为单位折扣额。
 * 本位币金额 = 原币金额 × 汇率（exchangerate）。
 */
public class TaxAlgorithmForForm {

	private static final String ENTRY = "billentry";

	/** 分录上引起重算的字段 */
	private static final Set<String> ENTRY_KEYS = new HashSet<>(Arrays.asList("qty", "price", "priceandtax",
			"taxrate", "discounttype", "discountrate"));

	/** 表头上引起全部分录重算的字段 */
	private static final Set<String> HEAD_KEYS = new HashSet<>(Arrays.asList("exchangerate", "istax",
			"settlecurrency", "currency"));

	private final IFormView view;

	public TaxAlgorithmForForm(IFormView view) {
		this.view = view;
	}

	/** 值改变后重算：分录字段重算所改的行，表头字段重算全部分录 */
	public void calByChange(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		// A head field affects every row, so its change set is not consulted.
		if (HEAD_KEYS.contains(key)) {
			calByChange(key);
			return;
		}
		if (!ENTRY_KEYS.contains(key)) {
			return;
		}
		// Each entry of the change set recomputes its own row.
		for (ChangeData change : e.getChangeSet()) {
			calRow(key, change.getRowIndex());
		}
	}

	/** 按字段 key 的改变重算全部分录 */
	public void calByChange(String key) {
		int count = view.getModel().getEntryRowCount(ENTRY);
		for (int row = 0; row < count; row++) {
			calRow(key, row);
		}
	}

	private void calRow(String key, int row) {
		IDataModel model = view.getModel();
		// istax counts only when the model value is Boolean TRUE; null counts as false.
		boolean isTax = Boolean.TRUE.equals(model.getValue("istax"));
		DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrency");
		DynamicObject currency = (DynamicObject) model.getValue("currency");
		// Without a settlement currency or its precision, prices use 6 and amounts 2 decimals;
		// local-currency amounts default to 2 as well.
		int pricePrecision = precision(settleCurrency, "priceprecision", 6);
		int amtPrecision = precision(settleCurrency, "amtprecision", 2);
		int curAmtPrecision = precision(currency, "amtprecision", 2);

		BigDecimal qty = decimal(model.getValue("qty", row));
		// Tax factor from a percent rate, e.g. taxrate 13 gives 1.13; an empty rate gives 1.
		BigDecimal taxFactor = BigDecimal.ONE
				.add(decimal(model.getValue("taxrate", row)).divide(BigDecimalConstants.ONEHUNDRED));
		BigDecimal price = decimal(model.getValue("price", row));
		BigDecimal priceAndTax = decimal(model.getValue("priceandtax", row));
		// The tax-inclusive price drives when it was the edited field, or when istax is set and
		// the edited field is not price; a head-field pass with istax set therefore recomputes
		// price from priceandtax.
		boolean byTaxPrice = "priceandtax".equals(key) || (isTax && !"price".equals(key));
		if (byTaxPrice) {
			// E.g. priceandtax 113 at factor 1.13 gives price 100.000000 at the default precision.
			price = priceAndTax.divide(taxFactor, pricePrecision, RoundingMode.HALF_UP);
		} else {
			priceAndTax = price.multiply(taxFactor).setScale(pricePrecision, RoundingMode.HALF_UP);
		}

		// 实际（折后）单价
		String discountType = (String) model.getValue("discounttype", row);
		BigDecimal discount = decimal(model.getValue("discountrate", row));
		BigDecimal actualPrice = price;
		BigDecimal actualTaxPrice = priceAndTax;
		if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
			// Rate discount in percent: discountrate 10 leaves 0.9 of both prices.
			BigDecimal rest = BigDecimal.ONE.subtract(discount.divide(BigDecimalConstants.ONEHUNDRED));
			actualPrice = price.multiply(rest);
			actualTaxPrice = priceAndTax.multiply(rest);
		} else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
			// The unit discount is taken off the driving price and the other price is derived from
			// it; DECIMAL64 keeps the division from throwing on a non-terminating quotient.
			if (byTaxPrice) {
				actualTaxPrice = priceAndTax.subtract(discount);
				actualPrice = actualTaxPrice.divide(taxFactor, MathContext.DECIMAL64);
			} else {
				actualPrice = price.subtract(discount);
				actualTaxPrice = actualPrice.multiply(taxFactor);
			}
		}

		// 金额、税额、价税合计、折扣额
		BigDecimal amount;
		BigDecimal taxAmount;
		BigDecimal amountAndTax;
		BigDecimal discountAmount;
		if (byTaxPrice) {
			// Worked: qty 2, priceandtax 113, rate 13, no discount gives amountandtax 226.00,
			// amount 200.00, tax 26.00 and discount 0.00.
			amountAndTax = qty.multiply(actualTaxPrice).setScale(amtPrecision, RoundingMode.HALF_UP);
			amount = amountAndTax.divide(taxFactor, amtPrecision, RoundingMode.HALF_UP);
			// Discount amount is the undiscounted total minus the discounted one; with
			// discountrate 10 on that row it is 226.00 - 203.40 = 22.60.
			discountAmount = qty.multiply(priceAndTax).setScale(amtPrecision, RoundingMode.HALF_UP).subtract(amountAndTax);
		} else {
			amount = qty.multiply(actualPrice).setScale(amtPrecision, RoundingMode.HALF_UP);
			amountAndTax = amount.multiply(taxFactor).setScale(amtPrecision, RoundingMode.HALF_UP);
			discountAmount = qty.multiply(price).setScale(amtPrecision, RoundingMode.HALF_UP).subtract(amount);
		}
		// Tax is taken as the difference, so amount plus tax always equals amountandtax at the
		// rounded scale.
		taxAmount = amountAndTax.subtract(amount);

		BigDecimal exchangeRate = decimal(model.getValue("exchangerate"));
		// A zero or empty exchange rate is treated as 1, so local amounts equal the original ones.
		if (exchangeRate.signum() == 0) {
			exchangeRate = BigDecimal.ONE;
		}

		// The writes sit inside beginInit/endInit so they do not raise property-changed events
		// that would run calByChange again; updateView then shows the row.
		model.beginInit();
		model.setValue("price", price, row);
		model.setValue("priceandtax", priceAndTax, row);
		// Actual prices stay unrounded through the amount math and are rounded only when stored.
		model.setValue("actualprice", actualPrice.setScale(pricePrecision, RoundingMode.HALF_UP), row);
		model.setValue("actualtaxprice", actualTaxPrice.setScale(pricePrecision, RoundingMode.HALF_UP), row);
		model.setValue("amount", amount, row);
		model.setValue("taxamount", taxAmount, row);
		model.setValue("amountandtax", amountAndTax, row);
		model.setValue("discountamount", discountAmount, row);
		model.setValue("curamount", amount.multiply(exchangeRate).setScale(curAmtPrecision, RoundingMode.HALF_UP), row);
		model.setValue("curtaxamount", taxAmount.multiply(exchangeRate).setScale(curAmtPrecision, RoundingMode.HALF_UP), row);
		model.setValue("curamountandtax",
				amountAndTax.multiply(exchangeRate).setScale(curAmtPrecision, RoundingMode.HALF_UP), row);
		model.endInit();
		view.updateView(ENTRY, row);
	}

	private static int precision(DynamicObject currency, String key, int defaultValue) {
		// A currency lacking the property falls back to the default.
		return currency == null || currency.get(key) == null ? defaultValue : currency.getInt(key);
	}

	private static BigDecimal decimal(Object value) {
		// Null becomes zero; other non-BigDecimal values are parsed from their string form, so a
		// non-numeric value throws.
		return value instanceof BigDecimal ? (BigDecimal) value
				: value == null ? BigDecimal.ZERO : new BigDecimal(String.valueOf(value));
	}
}
