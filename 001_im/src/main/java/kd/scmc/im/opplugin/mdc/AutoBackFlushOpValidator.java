/*
 * Rejects the backflush operation for bills that are not audited or that take part in a
 * charge-off; any other operation key skips all checks.
 */
package kd.scmc.im.opplugin.mdc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 倒冲校验：手工倒冲（backflush）只处理已审核、未冲销且不是冲销单的单据。
 */
public class AutoBackFlushOpValidator extends AbstractValidator {

	@Override
	public void validate() {
		if (!"backflush".equals(getOperateKey())) {
			return;
		}
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			// Only status "C" passes; because the charge-off check is an else-if, each bill gets
			// at most one of the two messages.
			if (!"C".equals(bill.getString("billstatus"))) {
				addErrorMessage(dataEntity, ResManager.loadKDString("单据未审核，不允许倒冲。", "AutoBackFlushOpValidator_0", "scmc-mm-mdc"));
			} else if (bill.getBoolean("ischargeoffed") || bill.getBoolean("ischargeoff")) {
				addErrorMessage(dataEntity, ResManager.loadKDString("已冲销或冲销生成的单据，不允许倒冲。", "AutoBackFlushOpValidator_1",
						"scmc-mm-mdc"));
			}
		}
	}
}
