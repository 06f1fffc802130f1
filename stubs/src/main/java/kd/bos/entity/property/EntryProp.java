// Stand-in for the host platform's entry property: the rows of an entry of a bill.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends DynamicCollectionProperty {

	public EntryProp(String name, DynamicObjectType itemType) {
		super(name, itemType);
	}
}
