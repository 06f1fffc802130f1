// Stand-in for the host platform's context of a validation run: the entity type of the bills under check.
package kd.bos.entity.validate;

import kd.bos.entity.MainEntityType;

public class ValidateContext {

	private final MainEntityType billEntityType;

	public ValidateContext(MainEntityType billEntityType) {
		this.billEntityType = billEntityType;
	}

	public MainEntityType getBillEntityType() {
		return billEntityType;
	}
}
