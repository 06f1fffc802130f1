// Stand-in for the host platform's object-relational mapper: new objects of an entity.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;

public class ORM {

	public static ORM create() {
		return new ORM();
	}

	/** A new object of the entity ({@code entity.entry} gives an entry row); it gets its id when saved. */
	public DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(entityName);
	}
}
