/*
 * Adds a template's operation validators to an AddValidatorsEventArgs. validate takes the list
 * from getValidators, binds each validator to the given entity and operation keys and registers it
 * with the event. Subclasses extend getValidators to add more validators for an operation.
 */
package kd.scmc.im.validator.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.im.validator.tpl.LotNumSaveValidator;
import kd.scmc.im.validator.tpl.ShelfLifeDateValidator;

/**
 * 单据模板通用校验插件：单据（如引入生成的单据）借用库存单据模板在某操作上的通用校验器，
 * validate() 把这些校验器按模板的实体和操作加到操作的校验器里，复用单据校验。<br>
 * 保存：批号校验、保质期校验。
 */
public class BillTplBaseValidatorPlugin {

	private final AddValidatorsEventArgs e;

	protected final String operateKey;

	private final String entityKey;

	public BillTplBaseValidatorPlugin(AddValidatorsEventArgs e, String operateKey, String entityKey) {
		this.e = e;
		this.operateKey = operateKey;
		this.entityKey = entityKey;
	}

	/** Adds the template validators of the operation to the event, bound to this entity and operation. */
	public void validate() {
		// getValidators builds new instances on each call, so calling validate twice registers
		// duplicates.
		for (AbstractValidator validator : getValidators()) {
			validator.setEntityKey(entityKey);
			validator.setOperateKey(operateKey);
			e.addValidator(validator);
		}
	}

	/** 模板在该操作上的校验器 */
	protected List<AbstractValidator> getValidators() {
		List<AbstractValidator> validators = new ArrayList<>(4);
		// Only the save operation has validators here; any other operation key adds nothing.
		if ("save".equals(operateKey)) {
			validators.add(new LotNumSaveValidator());
			validators.add(new ShelfLifeDateValidator());
		}
		return validators;
	}
}
