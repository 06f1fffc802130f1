// Stand-in for the host platform's price field (a decimal rounded to its currency's price precision).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;

public class PriceProp extends DynamicProperty {

	public PriceProp(String name) {
		super(name);
	}

	/** The currency field that rules this price: the first currency reference on the price's entity or its header. */
	public String getControlPropName() {
		for (EntityType t = (EntityType) getParent(); t != null; t = t instanceof EntryType ? ((EntryType) t).owner() : null) {
			for (IDataEntityProperty p : t.getProperties()) {
				if (p instanceof BasedataProp && "bd_currency".equals(((BasedataProp) p).getBaseEntityId())) {
					return p.getName();
				}
			}
		}
		return null;
	}
}
