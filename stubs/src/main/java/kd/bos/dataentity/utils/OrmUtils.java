// Stand-in for the host platform's ORM helpers: deep copies of data objects.
package kd.bos.dataentity.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class OrmUtils {

	/**
	 * A copy of the object with copies of its entry rows; references stay shared. With
	 * {@code clearPrimaryKeyValue} the copy and its rows have no ids.
	 */
	public static Object clone(DataEntityBase dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
		DynamicObject src = (DynamicObject) dataEntity;
		DynamicObject copy = new DynamicObject(src.getDynamicObjectType());
		for (Map.Entry<String, Object> e : src.values().entrySet()) {
			Object v = e.getValue();
			if (v instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType(), copy);
				for (DynamicObject row : (DynamicObjectCollection) v) {
					rows.add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKeyValue));
				}
				v = rows;
			}
			if (!(clearPrimaryKeyValue && "id".equals(e.getKey()))) {
				copy.set(e.getKey(), v);
			}
		}
		return copy;
	}
}
