/*
 * Rejects bills whose entry rows leave the location empty while the row's warehouse has
 * isopenlocation set. validate walks every bill and asks isCheckBill whether to look at it. For
 * each billentry row it then reads the warehouse through getWarehouse and the location through
 * getLocation. Subclasses change which bills and which fields are checked by overriding these
 * three hooks.
 */
package kd.scmc.im.validator.general;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 仓库启用仓位时仓位必填：分录的仓库（warehouseKey）启用了仓位管理（isopenlocation）时，分录的仓位（locationKey）不能为空。
 */
public class LocationMustInputValidator extends AbstractValidator {

	/**
	 * Entry field keys read by the default getWarehouse and getLocation; subclass overrides read
	 * them too.
	 */
	protected final String warehouseKey;

	protected final String locationKey;

	public LocationMustInputValidator(String warehouseKey, String locationKey) {
		this.warehouseKey = warehouseKey;
		this.locationKey = locationKey;
	}

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			if (!isCheckBill(bill)) {
				continue;
			}
			DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
			for (int i = 0; i < entries.size(); i++) {
				DynamicObject entry = entries.get(i);
				DynamicObject warehouse = getWarehouse(entry);
				// A row without a warehouse, or whose warehouse has no locations, is not checked.
				if (warehouse == null || !warehouse.getBoolean("isopenlocation")) {
					continue;
				}
				if (getLocation(entry) == null) {
					// One message is added per failing row, numbered from 1 (i = 2 reads as row
					// 3), so one bill can collect several errors.
					this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
							"分录第%1$s行：仓库%2$s启用了仓位管理，请录入仓位。", "LocationMustInputValidator_0", "scmc-im-opplugin"),
							i + 1, warehouse.getString("name")));
				}
			}
		}
	}

	/** Whether the bill's rows are checked at all; every bill is. */
	protected boolean isCheckBill(DynamicObject bill) {
		return true;
	}

	protected DynamicObject getWarehouse(DynamicObject entry) {
		return entry.getDynamicObject(warehouseKey);
	}

	protected DynamicObject getLocation(DynamicObject entry) {
		return entry.getDynamicObject(locationKey);
	}
}
