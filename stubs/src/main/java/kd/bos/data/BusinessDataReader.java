// Stand-in for the host platform's data reader: fills references of objects with the stored objects.
package kd.bos.data;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.Store;

public class BusinessDataReader {

	/** Each reference held by the objects (and their entry rows) becomes the stored object of that id. */
	public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
		for (Object o : dataEntities) {
			fill((DynamicObject) o);
		}
	}

	private static void fill(DynamicObject obj) {
		for (Map.Entry<String, Object> e : obj.values().entrySet()) {
			Object v = e.getValue();
			if (v instanceof DynamicObjectCollection) {
				for (DynamicObject row : (DynamicObjectCollection) v) {
					fill(row);
				}
			} else if (v instanceof DynamicObject) {
				DynamicObject ref = (DynamicObject) v;
				DynamicObject stored = Store.get(ref.getDataEntityType().getName(), ref.getPkValue());
				if (stored != null) {
					e.setValue(stored);
				}
			}
		}
	}
}
