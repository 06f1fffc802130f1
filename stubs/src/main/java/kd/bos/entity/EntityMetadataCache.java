// Stand-in for the host platform's metadata cache: entity types made of the metadata shipped beside the code (forms/<entity>.json) and of the properties seen in the run.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.mvc.form.FormLayout;

public class EntityMetadataCache {

	private static final Map<String, MainEntityType> TYPES = new HashMap<>();

	public static synchronized MainEntityType getDataEntityType(String entityName) {
		MainEntityType t = TYPES.get(entityName);
		if (t == null) {
			t = new BillEntityType(entityName);
			TYPES.put(entityName, t);
			describe(t, FormLayout.of(entityName));
		}
		return t;
	}

	/** The fields, entries and sub-entries that the entity's shipped metadata declares. */
	private static void describe(MainEntityType t, FormLayout meta) {
		if (!t.getName().equals(meta.getEntity())) {
			return;
		}
		for (Map.Entry<String, String> f : meta.getFields().entrySet()) {
			t.declare(f.getKey(), f.getValue());
		}
		for (Map.Entry<String, Map<String, String>> e : meta.getEntries().entrySet()) {
			String parent = meta.getSubEntries().get(e.getKey());
			EntityType owner = parent == null ? t : (EntityType) t.entryType(parent);
			EntityType entry = (EntityType) owner.entryType(e.getKey());
			for (Map.Entry<String, String> f : e.getValue().entrySet()) {
				entry.declare(f.getKey(), f.getValue());
			}
		}
	}

	/** The operations of an entity, each as {key, name}: those its shipped metadata lists; none for a name that none describes. */
	public static List<Map<String, Object>> getDataEntityOperate(String entityName) {
		List<Map<String, Object>> ops = new ArrayList<>();
		for (String key : FormLayout.of(entityName).getOperations()) {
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
