/*
 * Narrows LocationMustInputValidator to bills whose invscheme has isoutupdate set; a bill without
 * an inventory scheme is not checked.
 */
package kd.scmc.im.validator.inspect;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.validator.general.LocationMustInputValidator;

/**
 * 按库存事务校验仓位必填：检验单的库存事务（invscheme）更新出库时，出库仓库启用仓位则出库仓位必填；
 * 不更新出库的单据不校验。
 */
public class LocationWithTransValidator extends LocationMustInputValidator {

	public LocationWithTransValidator(String warehouseKey, String locationKey) {
		super(warehouseKey, locationKey);
	}

	@Override
	protected boolean isCheckBill(DynamicObject bill) {
		DynamicObject invScheme = bill.getDynamicObject("invscheme");
		return invScheme != null && invScheme.getBoolean("isoutupdate");
	}
}
