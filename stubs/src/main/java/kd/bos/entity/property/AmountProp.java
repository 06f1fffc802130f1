// Stand-in for the host platform's amount field (a decimal rounded to the currency's amount precision).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AmountProp extends DynamicProperty {

	public AmountProp(String name) {
		super(name);
	}
}
