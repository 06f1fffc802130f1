/*
 * Runs two checks on disassembly bills: the entry check runs before the currency check, so its
 * messages come first. The entry check gathers, per bill, one line for each bill entry whose
 * afterentity collection is null or empty, and reports them together as a single error. The
 * currency check reports any bill whose currency field is null.
 */
package kd.scmc.im.validator.disassemblebill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class DisassembleBeforeMIValidator extends AbstractValidator {

	@Override
	public void validate() {
		this.materialMustInputValidate();
		// 校验核算组织库存组织的核算主体的本位币是否有效
		this.currencyMustInputValidate();
	}

	private void currencyMustInputValidate() {
		ExtendedDataEntity[] dataEntities = this.dataEntities;

		for (ExtendedDataEntity dataEntity : dataEntities) {
			// Null slots in the array are skipped.
			if (dataEntity == null) {
				continue;
			}

			Object currency = dataEntity.getDataEntity().get("currency");
			if (currency == null) {
				String erroMessage = ResManager.loadKDString("库存组织核算主体没有本位币，请维护库存组织核算主体本位币。",
						"DisassembleBeforeMIValidator_0", "scmc-im-opplugin", new Object[0]);
				addErrorMessage(dataEntity, erroMessage);
			}
		}
	}

	/**
	 * 拆卸前物料分录须有拆卸后物料
	 * 
	 */
	private void materialMustInputValidate() {
		ExtendedDataEntity[] dataEntities = this.dataEntities;
		for (ExtendedDataEntity dataEntity : dataEntities) {
			StringBuilder strs = new StringBuilder();
			DynamicObjectCollection billentry = dataEntity.getDataEntity()
					.getDynamicObjectCollection("billentry");
			if (billentry == null || billentry.size() == 0) {
				continue;
			}
			for (DynamicObject entry : billentry) {
				DynamicObjectCollection beforeMaterial = entry
						.getDynamicObjectCollection("afterentity");
				if (beforeMaterial != null && beforeMaterial.size() != 0) {
					continue;
				}
				String erroMessage = ResManager.loadKDString("拆卸前物料 分录第%s行 无拆卸后物料，请选择拆卸后物料。",
						"DisassembleBeforeMIValidator_1", "scmc-im-opplugin", new Object[0]);
				// The entry's seq fills %s; for example, entries 1 and 3 without sub-entries yield
				// two newline-ended lines in one message.
				strs.append(String.format(erroMessage, entry.get("seq")));
				strs.append('\n');
			}
			String erroMessage = strs.toString();
			// Trimming drops the final newline; an empty builder means every entry has
			// sub-entries, so no message is added.
			if (!erroMessage.trim().equals("")) {
				this.addErrorMessage(dataEntity, erroMessage);
			}
		}
	}

}
