// Stand-in for the host platform's business data service: loads copies of stored objects (the in-memory store).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/** Field lists are not applied: copies of the stored objects are returned whole; changing them changes the store only by a save. */
public class BusinessDataServiceHelper {

	public static DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(entityName);
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		List<DynamicObject> list = Store.loadAll(entityName, filters);
		return list.toArray(new DynamicObject[0]);
	}

	public static DynamicObject[] load(Object[] pkArray, IDataEntityType type) {
		List<DynamicObject> list = new ArrayList<>();
		for (Object pk : pkArray) {
			DynamicObject obj = Store.load(type.getName(), pk);
			if (obj != null) {
				list.add(obj);
			}
		}
		return list.toArray(new DynamicObject[0]);
	}

	public static DynamicObject loadSingle(Object pk, String entityName) {
		return Store.load(entityName, pk);
	}

	public static DynamicObject loadSingle(Object pk, IDataEntityType type) {
		return Store.load(type.getName(), pk);
	}

	public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
		return Store.load(entityName, pk);
	}

	public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
		List<DynamicObject> list = Store.loadAll(entityName, filters);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * This stub keeps no cache: every loadSingleFromCache and loadFromCache overload reads the
	 * store again on each call, so a saved change shows up on the very next read.
	 */
	public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
		return Store.load(entityName, pk);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
		return Store.load(entityName, pk);
	}

	public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
		return loadSingle(entityName, null, filters);
	}

	public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
		return loadSingle(entityName, selectProperties, filters);
	}

	public static Map<Object, DynamicObject> loadFromCache(Object[] pkArray, String entityName) {
		Map<Object, DynamicObject> map = new LinkedHashMap<>();
		for (Object pk : pkArray) {
			DynamicObject obj = Store.load(entityName, pk);
			if (obj != null) {
				map.put(obj.getPkValue(), obj);
			}
		}
		return map;
	}

	public static Map<Object, DynamicObject> loadFromCache(Object[] pkArray, IDataEntityType type) {
		return loadFromCache(pkArray, type.getName());
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
		return byId(Store.loadAll(entityName, filters));
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
		return byId(Store.loadAll(entityName, filters));
	}

	private static Map<Object, DynamicObject> byId(List<DynamicObject> list) {
		Map<Object, DynamicObject> map = new LinkedHashMap<>();
		for (DynamicObject obj : list) {
			map.put(obj.getPkValue(), obj);
		}
		return map;
	}
}
