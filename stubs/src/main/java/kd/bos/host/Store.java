// Stand-in for the host platform's database of business data: objects by entity and id, in memory; loads and saves copy, transactions undo.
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
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class Store {

	private static final Map<String, Map<Object, DynamicObject>> DATA = new LinkedHashMap<>();
	private static final Map<String, Set<Object>> CHANGED = new LinkedHashMap<>();
	/** The open transactions' journals: entity/id to {entity, id, the stored object before, whether it was changed before}. */
	private static final List<Map<String, Object[]>> TXS = new ArrayList<>();
	/** Records to store with an object's next save, by entity/id of that object. */
	private static final Map<String, List<DynamicObject>> WITH = new LinkedHashMap<>();
	private static long nextId = 100000L;

	private Store() {
	}

	public static synchronized void clear() {
		DATA.clear();
		CHANGED.clear();
		TXS.clear();
		WITH.clear();
		nextId = 100000L;
		EntityMetadataCache.clear();
	}

	public static synchronized long newId() {
		return nextId++;
	}

	/** Stores the object itself (the host's own records) under its entity name; it and its entry rows get ids when they have none. */
	public static synchronized DynamicObject put(DynamicObject obj) {
		String entity = obj.getDataEntityType().getName();
		giveIds(obj);
		Object id = Values.idKey(obj.getPkValue());
		journal(entity, id);
		table(entity).put(id, obj);
		obj.getDataEntityState().setFromDatabase(true);
		changed(entity).add(id);
		return obj;
	}

	/** A save: stores a copy of the object (which gets its ids first), so its later changes reach the store only by another save. */
	public static synchronized DynamicObject save(DynamicObject obj) {
		giveIds(obj);
		obj.getDataEntityState().setFromDatabase(true);
		put(copy(obj));
		List<DynamicObject> with = WITH.remove(obj.getDataEntityType().getName() + "/" + Values.idKey(obj.getPkValue()));
		if (with != null) {
			for (DynamicObject rec : with) {
				put(rec);
			}
		}
		return obj;
	}

	/** Keeps the record to be stored when the object of the entity and id is saved (a push's links go with its targets). */
	public static synchronized void putWith(String entity, Object id, DynamicObject rec) {
		String key = entity + "/" + Values.idKey(id);
		if (!WITH.containsKey(key)) {
			WITH.put(key, new ArrayList<DynamicObject>());
		}
		WITH.get(key).add(rec);
	}

	/** A load: a copy of the stored object (entry rows copied, references shared), or null. */
	public static synchronized DynamicObject load(String entity, Object id) {
		DynamicObject obj = get(entity, id);
		return obj == null ? null : copy(obj);
	}

	/** Copies of the stored objects of the entity that pass all filters. */
	public static List<DynamicObject> loadAll(String entity, QFilter... filters) {
		List<DynamicObject> out = new ArrayList<>();
		for (DynamicObject obj : query(entity, filters)) {
			out.add(copy(obj));
		}
		return out;
	}

	private static DynamicObject copy(DynamicObject obj) {
		DynamicObject copy = (DynamicObject) OrmUtils.clone(obj, false, false);
		copy.getDataEntityState().setFromDatabase(true);
		return copy;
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
		if (t != null && t.containsKey(key)) {
			journal(entity, key);
		}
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

	/** Opens a transaction: puts and removes from now on are journaled in it until it ends. */
	public static synchronized Map<String, Object[]> begin() {
		Map<String, Object[]> journal = new LinkedHashMap<>();
		TXS.add(journal);
		return journal;
	}

	/** Closes the transaction; on rollback the objects it put or removed are as they were before it. */
	public static synchronized void end(Map<String, Object[]> journal, boolean rollback) {
		TXS.remove(journal);
		if (!rollback) {
			return;
		}
		for (Object[] before : journal.values()) {
			String entity = (String) before[0];
			if (before[2] == null) {
				table(entity).remove(before[1]);
			} else {
				table(entity).put(before[1], (DynamicObject) before[2]);
			}
			if (!(Boolean) before[3]) {
				changed(entity).remove(before[1]);
				if (CHANGED.get(entity).isEmpty()) {
					CHANGED.remove(entity);
				}
			}
		}
	}

	private static void journal(String entity, Object id) {
		if (!TXS.isEmpty()) {
			Map<String, Object[]> journal = TXS.get(TXS.size() - 1);
			String key = entity + "/" + id;
			if (!journal.containsKey(key)) {
				journal.put(key, new Object[] {entity, id, table(entity).get(id),
						CHANGED.containsKey(entity) && CHANGED.get(entity).contains(id)});
			}
		}
	}

	/** Whether the object passes all filters (null filters pass). */
	public static boolean passes(DynamicObject obj, QFilter[] filters) {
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
