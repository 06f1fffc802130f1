/*
 * Checks outsourced completion in-bills of model type "B" before a process report is generated
 * from them; bills of other types are skipped. Such a bill needs a routing and, on every entry, an
 * operation id and a positive base quantity. Every failed check adds its own error, so one bill
 * can collect several.
 */
package kd.scmc.im.opplugin.mdc.ommanuinbill.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 委外完工入库单生成工序汇报：工序委外（建模类型 B）的单据须有工艺路线与工序，入库基本数量须大于 0。
 */
public class OmCmplInBillGenerateReportValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (int i = 0; i < dataEntities.length; i++) {
			DynamicObject bill = dataEntities[i].getDataEntity();
			if (!"B".equals(bill.getString("modeltype"))) {
				continue;
			}
			// The routing counts as empty when it is null, when its text form is "0", or when it
			// is an empty string.
			if (bill.get("techid") == null || "0".equals(String.valueOf(bill.get("techid"))) || "".equals(bill.get("techid"))) {
				addErrorMessage(dataEntities[i], ResManager.loadKDString("工序委外的完工入库单工艺路线为空。", "OmCmplInBillGenerateReportValidator_0",
						"scmc-mm-mdc"));
			}
			int j = 0;
			for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
				j++;
				// An operation on either the entry or the bill header is enough; the error needs
				// both to be zero.
				if (entry.getLong("oprentryid") == 0L && bill.getLong("oprentryid") == 0L) {
					addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第%1$d行分录工序为空。",
							"OmCmplInBillGenerateReportValidator_1", "scmc-mm-mdc"), j));
				}
				// signum catches both zero and negative quantities, independently of the operation
				// check on the same entry.
				if (entry.getBigDecimal("baseqty").signum() <= 0) {
					addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第%1$d行分录基本数量须大于0。",
							"OmCmplInBillGenerateReportValidator_2", "scmc-mm-mdc"), j));
				}
			}
		}
	}
}
