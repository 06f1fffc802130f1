// Stand-in for the host platform's database of business data: objects by entity and id, in memory.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.Values;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class Store {

	private static final Map<String, Map<Object, DynamicObject>> DATA = new LinkedHashMap<>();
	private static final Map<String, Set<Object>> CHANGED = new LinkedHashMap<>();
	private static long nextId = 100000L;

	private Store() {
	}

	public static synchronized void clear() {
		DATA.clear();
		CHANGED.clear();
		nextId = 100000L;
		EntityMetadataCache.clear();
	}

	public static synchronized long newId() {
		return nextId++;
	}

	/** Stores the object under its entity name; it and its entry rows get ids when they have none. */
	public static synchronized DynamicObject put(DynamicObject obj) {
		String entity = obj.getDataEntityType().getName();
		giveIds(obj);
		Object id = Values.idKey(obj.getPkValue());
		table(entity).put(id, obj);
		obj.getDataEntityState().setFromDatabase(true);
		changed(entity).add(id);
		return obj;
	}

	private static void giveIds(DynamicObject obj) {
		if (Values.isEmptyId(obj.get("id"))) {
			obj.set("id", newId());
		} else {
			Object id = Values.idKey(obj.get("id"));
			if (id instanceof Long && (Long) id >= nextId && (Long) id < nextId + 1000000L) {
				nextId = (Long) id + 1;
			}
		}
		for (Object v : obj.values().values()) {
			if (v instanceof DynamicObjectCollection) {
				int seq = 1;
				for (DynamicObject row : (DynamicObjectCollection) v) {
					if (row.getInt("seq") == 0) {
						row.set("seq", seq);
					}
					seq++;
					giveIds(row);
				}
			}
		}
	}

	public static synchronized DynamicObject get(String entity, Object id) {
		Map<Object, DynamicObject> t = DATA.get(entity);
		return t == null || id == null ? null : t.get(Values.idKey(id));
	}

	public static synchronized List<DynamicObject> list(String entity) {
		Map<Object, DynamicObject> t = DATA.get(entity);
		return t == null ? new ArrayList<DynamicObject>() : new ArrayList<>(t.values());
	}

	public static synchronized DynamicObject remove(String entity, Object id) {
		Map<Object, DynamicObject> t = DATA.get(entity);
		Object key = Values.idKey(id);
		DynamicObject removed = t == null ? null : t.remove(key);
		if (removed != null) {
			changed(entity).add(key);
		}
		return removed;
	}

	/**
	 * The stored objects of the entity that pass all filters (null filters pass). Conditions on an entry's
	 * fields must hold on one and the same row, as a join on that entry gives them.
	 */
	public static List<DynamicObject> query(String entity, QFilter... filters) {
		List<String[]> paths = new ArrayList<>();
		if (filters != null) {
			for (QFilter f : filters) {
				for (String p : f == null ? new ArrayList<String>() : f.properties()) {
					paths.add(new String[] {p.trim(), p.trim()});
				}
			}
		}
		List<DynamicObject> out = new ArrayList<>();
		for (DynamicObject obj : list(entity)) {
			for (DynamicObject row : QueryServiceHelper.expand(obj, paths.toArray(new String[0][]), 0)) {
				if (passes(row, filters)) {
					out.add(obj);
					break;
				}
			}
		}
		return out;
	}

	private static boolean passes(DynamicObject obj, QFilter[] filters) {
		if (filters != null) {
			for (QFilter f : filters) {
				if (f != null && !f.test(obj)) {
					return false;
				}
			}
		}
		return true;
	}

	public static synchronized void markClean() {
		CHANGED.clear();
	}

	/** Entity name to the ids put or removed since markClean. */
	public static synchronized Map<String, Set<Object>> changed() {
		Map<String, Set<Object>> copy = new LinkedHashMap<>();
		for (Map.Entry<String, Set<Object>> e : CHANGED.entrySet()) {
			copy.put(e.getKey(), new LinkedHashSet<>(e.getValue()));
		}
		return copy;
	}

	private static Map<Object, DynamicObject> table(String entity) {
		Map<Object, DynamicObject> t = DATA.get(entity);
		if (t == null) {
			t = new LinkedHashMap<>();
			DATA.put(entity, t);
		}
		return t;
	}

	private static Set<Object> changed(String entity) {
		Set<Object> s = CHANGED.get(entity);
		if (s == null) {
			s = new LinkedHashSet<>();
			CHANGED.put(entity, s);
		}
		return s;
	}
}
