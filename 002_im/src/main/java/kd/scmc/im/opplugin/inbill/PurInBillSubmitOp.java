/*
 * Prepares purchase inbound bills for submission inside the operation transaction. For each entry
 * it fills empty supplier fields from the header supplier and zeroes the returned, priced and
 * verified quantities. The remaining quantities are set to the full quantity and base quantity,
 * and for the two VMI business types the settled quantities are reset the same way. An entry
 * discounted by rate at exactly 100 becomes a gift line. When the inventory scheme updates both
 * inbound and outbound stock, an empty out-warehouse is copied from the warehouse. Each bill's
 * invoice business source is then filled, and at transaction end the base quantities are checked.
 */
package kd.scmc.im.opplugin.inbill;

import java.math.BigDecimal;

import kd.scmc.im.consts.BizTypeConsts;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.InvCheckRecInBillMatBaseQtyHelper;
import kd.scmc.im.business.helper.InvoiceBizHelper;
import kd.scmc.im.consts.BigDecimalConstants;
import kd.scmc.im.consts.Constants;
import kd.scmc.im.enums.DiscountTypeEnum;
import kd.scmc.im.validator.general.TransitLocationMustInputValidator;

/**
 * 采购入库单提交OP
 * 
 */
public class PurInBillSubmitOp extends AbstractOperationServicePlugIn {

	/**
	 * Entry-level supplier fields that setEntrySupplier fills from the header supplier, in this
	 * order, whenever they are still empty.
	 */
	private static final String[] SUPPLIERKEYS = new String[] { "invoicesupplier", "receivesupplier", "providersupplier" };

	/**
	 * Declares every header and entry field that the transaction steps below read or write, so
	 * that they are present on the data entities handed to those steps.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("isinitbill");
		e.getFieldKeys().add("biztype");
		e.getFieldKeys().add("invscheme");
		e.getFieldKeys().add("supplier");
		e.getFieldKeys().add("ispresent");
		e.getFieldKeys().add("price");
		e.getFieldKeys().add("qty");
		e.getFieldKeys().add("baseqty");
		e.getFieldKeys().add("remainreturnqty");
		e.getFieldKeys().add("remainreturnbaseqty");
		e.getFieldKeys().add("remainjoinpriceqty");
		e.getFieldKeys().add("remainjoinpricebaseqty");
		e.getFieldKeys().add("returnqty");
		e.getFieldKeys().add("returnbaseqty");
		e.getFieldKeys().add("joinpriceqty");
		e.getFieldKeys().add("joinpricebaseqty");
		e.getFieldKeys().add("verifyqty");
		e.getFieldKeys().add("verifybaseqty");
		e.getFieldKeys().add("unverifyqty");
		e.getFieldKeys().add("unverifybaseqty");
		e.getFieldKeys().add("vmisettleqty");
		e.getFieldKeys().add("vmisettlebaseqty");
		e.getFieldKeys().add("vmiremainsettleqty");
		e.getFieldKeys().add("vmiremainsettlebaseqty");
		e.getFieldKeys().add("deductiblerate");
		e.getFieldKeys().add("curdeductibleamt");
		e.getFieldKeys().add("intercostamt");
        e.getFieldKeys().add("taxpayertype");
		e.getFieldKeys().add("invoicesupplier");
		e.getFieldKeys().add("receivesupplier");
		e.getFieldKeys().add("providersupplier");
		e.getFieldKeys().add("settlecurrency");
		e.getFieldKeys().add("currency");
		e.getFieldKeys().add("exchangerate");
		e.getFieldKeys().add("quotation");
		e.getFieldKeys().add("taxrate");
		e.getFieldKeys().add("curamount");
		e.getFieldKeys().add("amount");
		e.getFieldKeys().add("curamountandtax");
		e.getFieldKeys().add("amountandtax");
		e.getFieldKeys().add("istax");
        e.getFieldKeys().add("invoicebiztype");
        e.getFieldKeys().add("warehouse");
        e.getFieldKeys().add("location");
        e.getFieldKeys().add("outwarehouse");
        e.getFieldKeys().add("outlocation");
		e.getFieldKeys().add("invscheme");
        e.getFieldKeys().add("discounttype");
        e.getFieldKeys().add("discountrate");
        e.getFieldKeys().add("discountamount");
	}

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Checks the out-warehouse and out-location pair, which are the same two fields that
        // updateWarehouse may fill for in/out-updating schemes.
        e.getValidators().add(new TransitLocationMustInputValidator("outwarehouse", "outlocation"));
    }

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {

		try (TraceSpan span = Tracer.create("PurInBillSubmitOp", "beginOperationTransaction")) {

			super.beginOperationTransaction(e);

			DynamicObject[] bills = e.getDataEntities();
			for (DynamicObject bill : bills) {
				// Computed once per bill because it depends only on the header inventory scheme,
				// then applied to every entry.
				boolean isUpdate = isUpdateWarehouse(bill);
				Object supplier = bill.get("supplier");
				// 分录查询
				DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
				for (DynamicObject entry : entrys) {
                    if(isUpdate){
                        updateWarehouse(entry);
                    }
					// A null header supplier passes through unchanged and makes setEntrySupplier a
					// no-op.
					setEntrySupplier(entry, (DynamicObject) (supplier == null ? null : supplier), SUPPLIERKEYS);
					// 基本存量(含执行单位)
					BigDecimal baseQty = entry.getBigDecimal("baseqty");
					// 执行数量
					BigDecimal qty = entry.getBigDecimal("qty");
					// 已退货基本数量
					entry.set("returnbaseqty", BigDecimal.ZERO);
					// 已退货数量
					entry.set("returnqty", BigDecimal.ZERO);
					// 剩余退货数量=执行数量(qty)-已退货数量
					BigDecimal returnQty = entry.getBigDecimal("returnqty");
					// Because returnqty was just set to zero, the remaining quantity always equals
					// qty here, e.g. qty 10 gives remainreturnqty 10; the same pattern repeats for
					// the priced and verified quantities below.
					entry.set("remainreturnqty", qty.subtract(returnQty));
					// 剩余退货基本数量=基本存量(baseqty)-已退货基本数量
					BigDecimal returnBaseQty = entry.getBigDecimal("returnbaseqty");
					entry.set("remainreturnbaseqty", baseQty.subtract(returnBaseQty));

					// 已计价数量
					entry.set("joinpriceqty", BigDecimal.ZERO);
					// 剩余计价数量=执行数量(qty)-已计价数量
					BigDecimal joinPriceQty = entry.getBigDecimal("joinpriceqty");
					entry.set("remainjoinpriceqty", qty.subtract(joinPriceQty));
					// 已计价基本数量
					entry.set("joinpricebaseqty", BigDecimal.ZERO);
					// 剩余计价基本数=基本存量(baseqty)-已计价基本数
					BigDecimal joinPriceBaseQty = entry.getBigDecimal("joinpricebaseqty");
					entry.set("remainjoinpricebaseqty", baseQty.subtract(joinPriceBaseQty));

					// 已核销数量
					entry.set("verifyqty", BigDecimal.ZERO);
					// 未核销数量=执行数量(qty)-已核销数量
					BigDecimal verifyQty = entry.getBigDecimal("verifyqty");
					entry.set("unverifyqty", qty.subtract(verifyQty));
					// 已核销基本数量
					entry.set("verifybaseqty", BigDecimal.ZERO);
					// 未核销基本数量=基本存量(baseqty)-已核销基本数量
					BigDecimal verifyBaseQty = entry.getBigDecimal("verifybaseqty");
					entry.set("unverifybaseqty", baseQty.subtract(verifyBaseQty));

					DynamicObject bizType = bill.getDynamicObject("biztype");
					// Only the two VMI business types reset the settled and remaining-settle
					// quantities; for any other type the VMI fields keep their loaded values.
					if (BizTypeConsts.BIZTYPE_PURINRETURN_VMI.equals(bizType.getPkValue()) || BizTypeConsts.BIZTYPE_PURIN_VMI.equals(bizType.getPkValue())) {
						// VMI已结算数量
						entry.set("vmisettleqty", BigDecimal.ZERO);
						// VMI剩余结算数量
						BigDecimal vmiSettleQty = entry.getBigDecimal("vmisettleqty");
						entry.set("vmiremainsettleqty", qty.subtract(vmiSettleQty));

						// VMI已结算基本数量
						entry.set("vmisettlebaseqty", BigDecimal.ZERO);
						// VMI剩余结算基本数量
						BigDecimal vmiSettleBaseQty = entry.getBigDecimal("vmisettlebaseqty");
						entry.set("vmiremainsettlebaseqty", baseQty.subtract(vmiSettleBaseQty));
					}

					// 按折扣率折扣且折扣率为100时，分录为赠送
					String discountType = entry.getString("discounttype");
					// Example: type DISRATE with rate 100 and price 5 marks the entry as a gift
					// and keeps the discount; with price 0 it is still marked a gift, but the type
					// is cleared to NULL and the rate and amount to zero.
					if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
						BigDecimal discountRate = entry.getBigDecimal("discountrate");
						// compareTo ignores scale, so 100 and 100.00 both match, which equals
						// would not do.
						if (discountRate.compareTo(BigDecimalConstants.ONEHUNDRED) == 0) {
							entry.set("ispresent", true);
							// 单价为0时清空折扣
							BigDecimal price = entry.getBigDecimal("price");
							if (BigDecimal.ZERO.compareTo(price) == 0) {
								entry.set("discounttype", DiscountTypeEnum.NULL.getValue());
								entry.set("discountrate", Constants.ZERO);
								entry.set("discountamount", Constants.ZERO);
							}
						}
					}
				}

				// 处理收票业务来源
				DynamicObject originInvoiceBiz = bill.getDynamicObject("invoicebiztype");
				// The app id of the operated entity is passed on so the helper can fill an empty
				// invoice business source.
				String appId = billEntityType.getAppId();
				InvoiceBizHelper.handleInvoiceBizNull(bill, appId);
				DynamicObject newInvoiceBiz = bill.getDynamicObject("invoicebiztype");
				// 原收票业务来源为空且处理后不为空时，重新计算
				if (originInvoiceBiz == null && newInvoiceBiz != null) {
					InvoiceBizHelper.handleAlgorithmSubmit(bill);
				}
			}
		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		try (TraceSpan span = Tracer.create("PurInBillSubmitOp", "endOperationTransaction")) {
			super.endOperationTransaction(e);

			// The operation key is passed along with the bills so the helper can check and correct
			// the base quantities for this submit.
			DynamicObject[] bills = e.getDataEntities();
			// 校验并矫正基本数量
			InvCheckRecInBillMatBaseQtyHelper.checkBaseQtyList(bills, e.getOperationKey());
		}
	}

	/**
	 * Does nothing when the entry has no warehouse. An existing out-warehouse is never
	 * overwritten, and when one is filled, outlocation is copied even if location is null.
	 */
	private void updateWarehouse(DynamicObject entry) {
		DynamicObject wareHouse = entry.getDynamicObject("warehouse");
		if (wareHouse == null) {
			return;
		}
		DynamicObject location = entry.getDynamicObject("location");
		DynamicObject outWareHouse = entry.getDynamicObject("outwarehouse");
		if (outWareHouse == null) {
			entry.set("outwarehouse", wareHouse);
			entry.set("outlocation", location);
		}
	}

	/**
	 * Returns true only when the scheme exists and both isinupdate and isoutupdate are set; a
	 * missing scheme means no warehouse copying.
	 */
	private boolean isUpdateWarehouse(DynamicObject bill) {
		DynamicObject invScheme = bill.getDynamicObject("invscheme");
		if (invScheme == null) {
			return false;
		}
		boolean isInUpdate = invScheme.getBoolean("isinupdate");
		boolean isOutUpdate = invScheme.getBoolean("isoutupdate");
		if (isInUpdate && isOutUpdate) {
			return true;
		}
		return false;
	}

	/**
	 * Fills each listed key only when it is null, so suppliers already set on an entry are kept;
	 * with a null supplier nothing changes.
	 */
	private void setEntrySupplier(DynamicObject entry, DynamicObject supplier, String[] fieldKeys) {
		if (supplier == null) {
			return;
		}

		for (String fieldKey : fieldKeys) {
			Object value = entry.get(fieldKey);
			if (value == null) {
				entry.set(fieldKey, supplier);
			}
		}

	}

}
