package kd.scmc.im.validator.general;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 在途仓位必填：库存事务同时更新入库和出库（在途）的单据，提交时会把分录的仓库、仓位带到空的调出仓库、调出仓位，
 * 所以调出仓库（为空时取仓库）启用仓位时，调出仓位（调出仓库为空时取仓位）必填。
 */
public class TransitLocationMustInputValidator extends LocationMustInputValidator {

	public TransitLocationMustInputValidator(String warehouseKey, String locationKey) {
		super(warehouseKey, locationKey);
	}

	/** Only bills whose inventory scheme updates both inbound and outbound stock are in transit. */
	@Override
	protected boolean isCheckBill(DynamicObject bill) {
		DynamicObject invScheme = bill.getDynamicObject("invscheme");
		return invScheme != null && invScheme.getBoolean("isinupdate") && invScheme.getBoolean("isoutupdate");
	}

	@Override
	protected DynamicObject getWarehouse(DynamicObject entry) {
		// An empty transit warehouse falls back to the row's receiving "warehouse" field.
		DynamicObject warehouse = entry.getDynamicObject(warehouseKey);
		return warehouse != null ? warehouse : entry.getDynamicObject("warehouse");
	}

	/** The pair is taken together: an empty transit warehouse means both come from the receiving row. */
	@Override
	protected DynamicObject getLocation(DynamicObject entry) {
		// Decided by the transit warehouse, not the location. A filled transit warehouse with an
		// empty transit location is therefore reported, rather than borrowing the receiving
		// location.
		return entry.getDynamicObject(warehouseKey) != null ? entry.getDynamicObject(locationKey)
				: entry.getDynamicObject("location");
	}
}
