// Stand-in for the host platform's metadata cache: entity types made of the properties seen in the run.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.botp.runtime.TableDefine;

public class EntityMetadataCache {

	private static final Map<String, MainEntityType> TYPES = new HashMap<>();

	public static synchronized MainEntityType getDataEntityType(String entityName) {
		MainEntityType t = TYPES.get(entityName);
		if (t == null) {
			t = new BillEntityType(entityName);
			TYPES.put(entityName, t);
		}
		return t;
	}

	/** The operations of an entity: the standard ones the run carries out, each as {key, name}. */
	public static List<Map<String, Object>> getDataEntityOperate(String entityName) {
		List<Map<String, Object>> ops = new ArrayList<>();
		for (String key : new String[] {"save", "submit", "unsubmit", "audit", "unaudit", "delete"}) {
			Map<String, Object> op = new LinkedHashMap<>();
			op.put("key", key);
			op.put("name", key);
			ops.add(op);
		}
		return ops;
	}

	public static TableDefine loadMainTableDefine(String entityName) {
		return new TableDefine(entityName);
	}

	/** The run keeps one table per entity: any table key of the entity names the entity's table. */
	public static TableDefine loadTableDefine(String entityName, String tableKey) {
		return new TableDefine(entityName);
	}

	/** Host: forgets the types (a new run). */
	public static synchronized void clear() {
		TYPES.clear();
	}
}
