// Stand-in for the host platform's event where an operation plug-in adds its validators.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.AbstractValidator;

public class AddValidatorsEventArgs {

	private final DynamicObject[] dataEntities;
	private final List<AbstractValidator> validators = new ArrayList<>();

	public AddValidatorsEventArgs(DynamicObject[] dataEntities) {
		this.dataEntities = dataEntities;
	}

	public DynamicObject[] getDataEntities() {
		return dataEntities;
	}

	public List<AbstractValidator> getValidators() {
		return validators;
	}

	public void addValidator(AbstractValidator validator) {
		validators.add(validator);
	}
}
