// Stand-in for the host platform's set of extended data entities of a batch, by entity or entry key.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtendedDataEntitySet {

	private final Map<String, List<ExtendedDataEntity>> byKey = new LinkedHashMap<>();

	/** Host: adds an entity under a key. */
	public void add(String entityKey, ExtendedDataEntity entity) {
		List<ExtendedDataEntity> list = byKey.get(entityKey);
		if (list == null) {
			list = new ArrayList<>();
			byKey.put(entityKey, list);
		}
		list.add(entity);
	}

	public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
		List<ExtendedDataEntity> list = byKey.get(entityKey);
		return list == null ? new ExtendedDataEntity[0] : list.toArray(new ExtendedDataEntity[0]);
	}
}
