/*
 * Extends the base template validators. For the save operation it appends batch and shelf-life
 * validators for the afterentity sub-entry after the base ones, so both entry levels are checked.
 * Other operations get only the base list.
 */
package kd.scmc.im.validator.plugin;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.im.validator.tpl.LotNumSaveAfterEntryValidator;
import kd.scmc.im.validator.tpl.ShelfLifeDateAfterEntryValidator;

/**
 * 转换类单据（组装、拆卸、形态转换、货位调整等）的模板通用校验插件：在单据模板的校验之外，
 * 保存时还校验子分录（afterentity）的批号和保质期。
 */
public class TransFormBillValidatorPlugin extends BillTplBaseValidatorPlugin {

	public TransFormBillValidatorPlugin(AddValidatorsEventArgs e, String operateKey, String entityKey) {
		super(e, operateKey, entityKey);
	}

	@Override
	protected List<AbstractValidator> getValidators() {
		// The base returns a fresh mutable list on each call, so appending here changes no shared
		// state.
		List<AbstractValidator> validators = super.getValidators();
		if ("save".equals(operateKey)) {
			validators.add(new LotNumSaveAfterEntryValidator());
			validators.add(new ShelfLifeDateAfterEntryValidator());
		}
		return validators;
	}
}
