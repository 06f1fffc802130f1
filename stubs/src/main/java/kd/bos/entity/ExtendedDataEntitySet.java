// Stand-in for the host platform's set of extended data entities of a batch, by entity or entry key.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ExtendedDataEntitySet {

	private final Map<String, List<ExtendedDataEntity>> byKey = new LinkedHashMap<>();

	public ExtendedDataEntitySet() {
	}

	/** Host: the bills under their entity name, and every entry row under its entry key. */
	public ExtendedDataEntitySet(DynamicObject... bills) {
		for (int i = 0; i < bills.length; i++) {
			add(bills[i].getDataEntityType().getName(), new ExtendedDataEntity(bills[i], i, 0));
			addRows(bills[i], i);
		}
	}

	private void addRows(DynamicObject obj, int billIndex) {
		for (Map.Entry<String, Object> e : obj.values().entrySet()) {
			if (e.getValue() instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = (DynamicObjectCollection) e.getValue();
				for (int r = 0; r < rows.size(); r++) {
					add(e.getKey(), new ExtendedDataEntity(rows.get(r), billIndex, r));
					addRows(rows.get(r), billIndex);
				}
			}
		}
	}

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
