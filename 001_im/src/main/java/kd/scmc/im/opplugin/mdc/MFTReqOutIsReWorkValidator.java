/*
 * Rejects every bill entry row that is flagged both as added and as rework, adding one error per
 * such row to its bill. The message depends on the bill's entity type name: the two named
 * return-bill types get the "no return outside components" text, and every other type gets the "no
 * requisition outside components" text. Both texts are filled with the row's seq.
 */
package kd.scmc.im.opplugin.mdc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * <p>
 * 返工物料明细 - 不允许组件外领料/组件外退料校验器
 */
public class MFTReqOutIsReWorkValidator extends AbstractValidator {

	private final static Log logger = LogFactory.getLog(MFTReqOutIsReWorkValidator.class);

	@Override
	public void validate() {

		ExtendedDataEntity[] dataEntities = getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			// The entity type name is read once per bill and only chooses which of the two message
			// texts each failing row gets.
			String name = dataEntity.getDataEntity().getDataEntityType().getName();
			DynamicObject reqBill = dataEntity.getDataEntity();
			DynamicObjectCollection reqBillEntrys = reqBill.getDynamicObjectCollection("billentry");
			for (DynamicObject reqBillEntry : reqBillEntrys) {
				final boolean isAdd = reqBillEntry.getBoolean("isadd");
				final boolean isRework = reqBillEntry.getBoolean("isrework");
				// A row fails only when both flags are true. An added row that is not rework
				// passes, and so does a rework row that was not added.
				if (isAdd && isRework) {
					String info = "";
					if (StringUtils.equals("im_mdc_mftreturnorder", name)
							|| StringUtils.equals("im_mdc_omreturnbill", name)) {
						info = String.format(ResManager.loadKDString("第%1$s行为返工物料明细，不允许组件外退料。",
								"MFTReqOutIsReWorkValidator_2", "scmc-mm-mdc", new Object[0]),
								reqBillEntry.getString("seq"));
					} else {
						info = String.format(ResManager.loadKDString("第%1$s行为返工物料明细，不允许组件外领料。",
								"MFTReqOutIsReWorkValidator_1", "scmc-mm-mdc", new Object[0]),
								reqBillEntry.getString("seq"));
					}
					// No row stops the loop, so a bill with three such rows gets three separate
					// errors.
					addErrorMessage(dataEntity, info);
				}
			}

		}

	}
}
