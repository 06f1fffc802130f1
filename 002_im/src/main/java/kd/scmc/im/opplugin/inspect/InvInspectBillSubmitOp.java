/*
 * Runs the submit of an inventory inspection bill. onPreparePropertys lists the entry fields that
 * must be loaded, and onAddValidators registers warehouse and location checks, entry-type checks,
 * save-rule checks, material checks and start-date checks on the out, qualified and unqualified
 * warehouses. beforeExecuteOperationTransaction then rewrites each entry. It resets the
 * remaining-to-inspect quantities to the full quantities. Where no qualified warehouse is set, it
 * fills the qualified warehouse and location from the out pair, or from the entry's own pair for
 * sale-return business types.
 */
package kd.scmc.im.opplugin.inspect;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scmc.im.consts.InvInspectBillConst;
import kd.scmc.im.validator.general.LocationMustInputValidator;
import kd.scmc.im.validator.general.StartDateValidator;
import kd.scmc.im.validator.inspect.InvInspectBillSaveValidator;
import kd.scmc.im.validator.inspect.InvInspectEntryInvTypeValidator;
import kd.scmc.im.validator.inspect.InvInspectMaterialValidator;
import kd.scmc.im.validator.inspect.LocationWithTransValidator;

/**
 * 免检：提交
 *
 */
public class InvInspectBillSubmitOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Entry fields that the validators or the transaction step read or write must be listed
		// here, or they are not loaded onto the data entities.
		e.getFieldKeys().add("billentry.qualifiedwarehouse");
		e.getFieldKeys().add("billentry.qualifiedlocation");
		e.getFieldKeys().add("billentry.unqualifiedwarehouse");
		e.getFieldKeys().add("billentry.unqualifiedlocation");
		e.getFieldKeys().add("billentry.leftinspqty");
		e.getFieldKeys().add("billentry.leftinspbaseqty");

		e.getFieldKeys().add("billentry.outwarehouse");
		e.getFieldKeys().add("billentry.outlocation");
		e.getFieldKeys().add("billentry.warehouse");
		e.getFieldKeys().add("billentry.location");
		e.getFieldKeys().add("billentry.baseqty");
		e.getFieldKeys().add("billentry.qty");
		e.getFieldKeys().add("billentry.qualifiedqty");
		e.getFieldKeys().add("billentry.qualifiedbaseqty");
		e.getFieldKeys().add("billentry.unqualifiedqty");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new LocationWithTransValidator("outwarehouse", "outlocation"));
		e.addValidator(new LocationMustInputValidator("qualifiedwarehouse", "qualifiedlocation"));
		e.addValidator(new LocationMustInputValidator("unqualifiedwarehouse", "unqualifiedlocation"));
		e.addValidator(new InvInspectEntryInvTypeValidator());
		e.addValidator(new InvInspectBillSaveValidator());
		e.addValidator(new InvInspectMaterialValidator());
		e.addValidator(new StartDateValidator("org", "outwarehouse", "org", null, false));
		e.addValidator(new StartDateValidator("org", "qualifiedwarehouse", "org", null, false));
		e.addValidator(new StartDateValidator("org", "unqualifiedwarehouse", "org", null, false));
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		if (dataEntities == null) {
			return;
		}
		for (DynamicObject obj : dataEntities) {

			DynamicObjectCollection billEntryList = obj
					.getDynamicObjectCollection("billentry");
			for (DynamicObject entry : billEntryList) {
				// Runs before the qualified-warehouse check, so every entry is reset, e.g. qty 10
				// and baseqty 20 give leftinspqty 10 and leftinspbaseqty 20.
				entry.set("leftinspqty", entry.getBigDecimal("qty"));
				entry.set("leftinspbaseqty", entry.getBigDecimal("baseqty"));
				DynamicObject qualifiedWarehouse = entry.getDynamicObject("qualifiedwarehouse");
				// An entry that already has a qualified warehouse keeps its warehouse and location
				// as entered.
				if (qualifiedWarehouse != null) {
					continue;
				}
				DynamicObject outWarehouse = entry.getDynamicObject("outwarehouse");
				DynamicObject outLocation = entry.getDynamicObject("outlocation");
				DynamicObject bizType = obj.getDynamicObject("biztype");
				// 销售退货
				if(InvInspectBillConst.BIZ_TYPE_MAT_SALE_RETURN_SET.contains(bizType.getString("number"))){
					// For sale returns the default comes from the entry's warehouse and location,
					// replacing the out pair read above.
					outWarehouse = entry.getDynamicObject("warehouse");
					outLocation = entry.getDynamicObject("location");
				}
				// Both parts of the pair must exist, so a warehouse without a location leaves the
				// qualified pair empty.
				if (outWarehouse != null && outLocation != null) {

					entry.set("qualifiedwarehouse", outWarehouse);
					entry.set("qualifiedlocation", outLocation);
				}
			}
		}
	}
}
