/*
 * Runs the save of a location transfer bill. It registers the bulk-import validator and the shared
 * bill-template validators for the "save" operation, and it makes sure the material fields are
 * loaded. Inside the transaction it fills an empty booking date from the business time. For
 * creation types "1" and "3" it copies each entry material's masterid into materialmasterid.
 */
package kd.scmc.im.opplugin.location;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.validator.improt.BillTplImprotValidator;
import kd.scmc.im.validator.plugin.BillTplBaseValidatorPlugin;
import kd.scmc.im.validator.plugin.TransFormBillValidatorPlugin;

/**
 * 货位调整保存操作
 * 
 * 
 */
public class LocationTransferSaveOP extends AbstractOperationServicePlugIn {
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
        // 批量导入校验
		e.getValidators().add(new BillTplImprotValidator());
		// 通用校验器
		BillTplBaseValidatorPlugin tplValidator = new TransFormBillValidatorPlugin(e, "save", this.billEntityType.getName());
		tplValidator.validate();
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("material");
		e.getFieldKeys().add("materialmasterid");
	}

	/**
	 * 获取过账日期，初始赋值
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		try (TraceSpan span = Tracer.create("LocationTransferSaveOP", "beginOperationTransaction")) {
			super.beginOperationTransaction(e);
			DynamicObject[] dataEntities = e.getDataEntities();
			// The empty check must come first because the property lookup below reads the type of
			// the first entity.
			if (dataEntities.length == 0) {
				return;
			}
			MainEntityType dataEntityType = (MainEntityType) dataEntities[0].getDataEntityType();
			// Looked up once from the first entity and used for all of them. If the bill type has
			// no bookdate property this is null and the date step is skipped.
			IDataEntityProperty bookDateProp = dataEntityType.findProperty("bookdate");
			for (DynamicObject dataEntity : dataEntities) {
				String billCreType = dataEntity.getString("billcretype");
				// 更新过账日期（如果包含，但为空）
				if (bookDateProp != null) {
					updateBookDate(dataEntity, bookDateProp);
				}
				// 仅创建类型为 1 或 3 时回填物料主档
				if ("1".equals(billCreType) || "3".equals(billCreType)) {
					DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("billentry");
					for (DynamicObject entry : entrys) {
						DynamicObject material = entry.getDynamicObject("material");
						// Entries without a material keep their materialmasterid; otherwise any
						// existing value is overwritten.
						if (material != null) {
							entry.set("materialmasterid", material.getDynamicObject("masterid"));
						}
					}
				}
			}
		}

	}

	/**
	 * 更新过账日期
	 * 
	 * @param data         单据对象
	 * @param bookDateProp 过账日期属性对象
	 */
	private void updateBookDate(DynamicObject data, IDataEntityProperty bookDateProp) {
		Date bookDate = data.getDate(bookDateProp);
		// An existing booking date is never replaced. If biztime is also empty, bookdate stays
		// empty.
		if (bookDate == null) {
			data.set("bookdate", data.getDate("biztime"));
		}
	}

}
