// Stand-in for the host platform's id sequence: gives objects without an id a new one from the store.
package kd.bos.orm.sequence;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.Values;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;
import kd.bos.host.Store;

public class SequenceReader {

	/**
	 * Route ignored; the platform reads ids from a database sequence.
	 */
	public SequenceReader(DBRoute route) {
	}

	/** The objects and their entry rows that have no id get one. */
	public void autoSetPrimaryKey(DynamicObject[] dataEntities, IDataEntityType type) {
		for (DynamicObject obj : dataEntities) {
			setIds(obj);
		}
	}

	private static void setIds(DynamicObject obj) {
		if (Values.isEmptyId(obj.get("id"))) {
			obj.set("id", Store.newId());
		}
		for (Object v : obj.values().values()) {
			if (v instanceof DynamicObjectCollection) {
				for (DynamicObject row : (DynamicObjectCollection) v) {
					setIds(row);
				}
			}
		}
	}
}
