/*
 * Flags each bill entry whose unit equals its base unit but whose quantity differs in magnitude
 * from its base quantity, and names the entry and its seq. The bill type's inheritance path, read
 * from the first bill, selects the rules. Bills inheriting the apply template compare approved
 * quantity instead and end there. Bills inheriting the transform template also check every
 * afterentity sub-entry with its own unit and quantity fields.
 */
package kd.scmc.im.validator.tpl;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * 库存单据暂只校验数量和基本数量是否相等。
 */
public class BillQtyIsEqValidator extends AbstractValidator {
	protected static final Log logger = LogFactory.getLog(BillQtyIsEqValidator.class);

	@Override
	public void validate() {

		try (TraceSpan span = Tracer.create("BillQtyValidator", "validate")) {
			String entryName = null;
			String subEntryName = null;
			BillEntityType entityType = null;
			boolean isTransBill = false;
			boolean isApplyBill = false;
			// The template entity records are fetched by number, and their dentityid is what the
			// inheritance path is searched for.
			DynamicObject transObjType = BusinessDataServiceHelper.loadSingleFromCache(
					"bos_entityobject", "dentityid",
					new QFilter("number", "=", "im_transformbilltpl").toArray());
			DynamicObject applyObjType = BusinessDataServiceHelper.loadSingleFromCache(
					"bos_entityobject", "dentityid",
					new QFilter("number", "=", "im_applybilltpl").toArray());
			for (ExtendedDataEntity entity : this.dataEntities) {
				DynamicObject data = entity.getDataEntity();
				// The type flags are computed once from the first bill, so every bill in the batch
				// is judged by them.
				if (entityType == null) {
					entityType = (BillEntityType) data.getDataEntityType();
					isTransBill = entityType.getInheritPath().contains(transObjType.getString("dentityid"));
					isApplyBill = entityType.getInheritPath().contains(applyObjType.getString("dentityid"));
				}
				DynamicObjectCollection entrys = data.getDynamicObjectCollection("billentry");
				for (DynamicObject entry : entrys) {
					// The entry display name is read once and reused in every message.
					if (entryName == null) {
						entryName = entry.getDynamicObjectType().getDisplayName().getLocaleValue();
					}
					int seq = entry.getInt("seq");
					DynamicObject unit = entry.getDynamicObject("unit");
					DynamicObject baseUnit = entry.getDynamicObject("baseunit");
					// Absolute values let signs differ without an error. Example: qty -5 and
					// baseqty 5 compare equal.
					BigDecimal qty = entry.getBigDecimal("qty").abs();
					BigDecimal baseQty = entry.getBigDecimal("baseqty").abs();
					// Entries missing either unit are not checked, and neither are entries whose
					// two units differ.
					if (unit != null && baseUnit != null) {
						if (isApplyBill) {
							// 申请类单据以核准数量与基本数量比较
							qty = entry.getBigDecimal("auditqty").abs();
							if (unit.getPkValue().equals(baseUnit.getPkValue()) && qty.compareTo(baseQty) != 0) {
								this.addErrorMessage(entity,
										String.format(
												ResManager.loadKDString("%1$s第%2$s行，核准数量和基本数量不一致，请检查数据。",
														"BillQtyIsEqValidator_0", "scmc-im-opplugin"),
												entryName, seq));
							}
							// Apply bills skip the plain quantity check and any sub-entry check.
							continue;
						}
						if (unit.getPkValue().equals(baseUnit.getPkValue()) && qty.compareTo(baseQty) != 0) {
							this.addErrorMessage(entity, String.format(
									ResManager.loadKDString("%1$s第%2$s行，数量和基本数量不一致，请检查数据。",
											"BillQtyIsEqValidator_1", "scmc-im-opplugin"),
									entryName, seq));
						}
						if (isTransBill) {
							DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("afterentity");
							for (DynamicObject subEntry : subEntrys) {
								if (subEntryName == null) {
									subEntryName = subEntry.getDynamicObjectType().getDisplayName().getLocaleValue();
								}
								int afterSeq = subEntry.getInt("seq");
								DynamicObject afterUnit = subEntry.getDynamicObject("unit1");
								DynamicObject afterBaseUnit = subEntry.getDynamicObject("baseunit1");
								// Sub-entry quantities are compared with their signs. Example:
								// qty1 -2 and baseqty1 2 raise an error.
								BigDecimal afterQty = subEntry.getBigDecimal("qty1");
								BigDecimal afterBaseQty = subEntry.getBigDecimal("baseqty1");
								if (afterUnit != null && afterBaseUnit != null
										&& afterUnit.getPkValue().equals(afterBaseUnit.getPkValue())
										&& afterQty.compareTo(afterBaseQty) != 0) {
									this.addErrorMessage(entity, String.format(
											ResManager.loadKDString("%1$s第%2$s行对应的%3$s第%4$s行，数量和基本数量不一致，请检查数据。",
													"BillQtyIsEqValidator_2", "scmc-im-opplugin"),
											entryName, seq, subEntryName, afterSeq));
								}
							}
						}
					}
				}
			}
		}

	}

}
