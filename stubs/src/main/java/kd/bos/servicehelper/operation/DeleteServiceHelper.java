// Stand-in for the host platform's delete service: removes objects from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

	/** Removes the stored objects of the entity that pass the filters; returns how many. */
	public static int delete(String entityName, QFilter[] filters) {
		int n = 0;
		for (DynamicObject obj : Store.query(entityName, filters)) {
			Store.remove(entityName, obj.getPkValue());
			n++;
		}
		return n;
	}
}
