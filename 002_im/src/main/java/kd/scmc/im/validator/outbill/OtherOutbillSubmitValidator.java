/*
 * Checks on submit that the quantity fields of each outbound bill row are filled in, with rules
 * that depend on the business type number. All failing rows of a bill are gathered into one text
 * and reported as a single error.
 */
package kd.scmc.im.validator.outbill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class OtherOutbillSubmitValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity entity : this.dataEntities) {
			// 数量、辅助数量及基本数量校验
			checkQtyAnd2nd(entity);
		}

	}

	private void checkQtyAnd2nd(ExtendedDataEntity entity) {
		DynamicObject bill = entity.getDataEntity();
		DynamicObject biztype = (DynamicObject) bill.get("biztype");
		if (biztype == null) {
			return;
		}
		String biztypeNum = biztype.getString("number");
		// Bills without a business type, or with type number "380", are not checked.
		if ("380".equals(biztypeNum)) {
			return;
		}
		DynamicObjectCollection col = bill.getDynamicObjectCollection("billentry");
		StringBuilder alertMsg = new StringBuilder();
		int size = 0;
		for (int i = 0; i < col.size(); i++) {
			DynamicObject row = (DynamicObject) col.get(i);
			BigDecimal qty = row.getBigDecimal("qty");
			BigDecimal qtyunit2nd = row.getBigDecimal("qtyunit2nd");
			BigDecimal baseqty = row.getBigDecimal("baseqty");
			if ("351".equals(biztypeNum)) {
				// For type "351", a row fails only when quantity and secondary-unit quantity are
				// both zero; compareTo treats 0 and 0.00 alike.
				if (qty.compareTo(BigDecimal.ZERO) == 0 && qtyunit2nd.compareTo(BigDecimal.ZERO) == 0) {
					String tip = String.format(ResManager.loadKDString("分录第[%s]行，数量与辅助数量不可同时为空。",
							"OtherOutbillSubmitValidator_2", "scmc-im-opplugin"), i + 1);
					// The business-type lead-in is added only once, before the first failing row.
					if (size == 0) {
						alertMsg.append(ResManager.loadKDString("业务类型为盘亏出库时",
								"OtherOutbillSubmitValidator_1", "scmc-im-opplugin")).append("，");
					}
					++size;
					alertMsg.append(tip);
				}
			} else {
				// For other types, a row fails when quantity or base quantity is zero, and the
				// message names each zero field, joined by '、' when both are zero.
				if (qty.compareTo(BigDecimal.ZERO) == 0 || baseqty.compareTo(BigDecimal.ZERO) == 0) {
					StringBuilder msg = new StringBuilder();
					if (qty.compareTo(BigDecimal.ZERO) == 0) {
						msg.append(ResManager.loadKDString("数量", "OtherOutbillSubmitValidator_3",
								"scmc-im-opplugin"));
					}
					if (baseqty.compareTo(BigDecimal.ZERO) == 0) {
						if (msg.length() > 0) {
							msg.append('、');
						}
						msg.append(ResManager.loadKDString("基本数量", "OtherOutbillSubmitValidator_4",
								"scmc-im-opplugin"));
					}
					// Row numbers are the 1-based index in the entry collection, so the third row
					// shows as [3] whatever its seq field holds.
					String tip = String.format(ResManager.loadKDString("分录第[%s]行",
							"OtherOutbillSubmitValidator_5", "scmc-im-opplugin"), i + 1);
					String message = String.format(ResManager.loadKDString("不能为空。",
							"OtherOutbillSubmitValidator_6", "scmc-im-opplugin"));
					alertMsg.append(tip).append(",");
					alertMsg.append(msg);
					alertMsg.append(message);
				}
			}
		}
		if (alertMsg.length() > 0) {
			addErrorMessage(entity, alertMsg.toString());
		}
	}

}
