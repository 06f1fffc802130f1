// Stand-in for the host's form data model over the form's DynamicObject: typed values by field and row (by the form's layout), entry rows added and deleted, focus rows, and the change events to the plug-ins.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.Values;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormLayout;

public abstract class AbstractFormDataModel implements IDataModel {

	private final DynamicObject data;
	private final FormLayout layout;
	private final List<IDataModelChangeListener> listeners = new ArrayList<>();
	private final Map<String, Integer> focusRows = new HashMap<>();
	private int initDepth;
	private boolean dataChanged;

	protected AbstractFormDataModel(DynamicObject data, FormLayout layout) {
		this.data = data;
		this.layout = layout;
	}

	public void addDataModelChangeListener(IDataModelChangeListener listener) {
		listeners.add(listener);
	}

	@Override
	public DynamicObject getDataEntity() {
		return data;
	}

	/**
	 * The flag is ignored in this stub, and the model's one object is returned either way, unlike
	 * the platform, where getDataEntity(true) gives the object with its entry rows loaded.
	 */
	@Override
	public DynamicObject getDataEntity(boolean includeEntry) {
		return data;
	}

	@Override
	public MainEntityType getDataEntityType() {
		if (data.getDataEntityType() instanceof MainEntityType) {
			return (MainEntityType) data.getDataEntityType();
		}
		return EntityMetadataCache.getDataEntityType(data.getDataEntityType().getName());
	}

	@Override
	public Object getValue(String key) {
		String entry = entryOf(key, -1);
		if (entry == null) {
			return read(data, key);
		}
		int row = getEntryCurrentRowIndex(entry);
		return row < 0 ? null : read(getEntryRowEntity(entry, row), key);
	}

	@Override
	public Object getValue(String key, int row) {
		String entry = entryOf(key, row);
		return entry == null ? read(data, key) : read(getEntryRowEntity(entry, row), key);
	}

	@Override
	public void setValue(String key, Object value) {
		String entry = entryOf(key, -1);
		setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
	}

	@Override
	public void setValue(String key, Object value, int row) {
		String entry = entryOf(key, row);
		DynamicObject target = entry == null ? data : getEntryRowEntity(entry, row);
		Object newValue = coerce(key, value, target);
		Object oldValue = target.values().get(key);
		if (same(oldValue, newValue)) {
			return;
		}
		target.set(key, newValue);
		if (initDepth > 0) {
			return;
		}
		dataChanged = true;
		IDataEntityProperty prop = target.getDynamicObjectType().getProperty(key);
		ChangeData change = new ChangeData(newValue, oldValue, entry == null ? 0 : row);
		PropertyChangedArgs args = new PropertyChangedArgs(prop == null ? new DynamicProperty(key) : prop, new ChangeData[] {change});
		for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
			l.propertyChanged(args);
		}
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String entryKey) {
		return data.getDynamicObjectCollection(entryKey);
	}

	@Override
	public int getEntryRowCount(String entryKey) {
		return getEntryEntity(entryKey).size();
	}

	@Override
	public DynamicObject getEntryRowEntity(String entryKey, int row) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		return row < 0 || row >= rows.size() ? null : rows.get(row);
	}

	@Override
	public int getEntryCurrentRowIndex(String entryKey) {
		Integer row = focusRows.get(entryKey);
		int count = getEntryRowCount(entryKey);
		if (row == null || row >= count) {
			return count > 0 ? 0 : -1;
		}
		return row;
	}

	@Override
	public void setEntryCurrentRowIndex(String entryKey, int row) {
		focusRows.put(entryKey, row);
	}

	@Override
	public int createNewEntryRow(String entryKey) {
		return batchCreateNewEntryRow(entryKey, 1)[0];
	}

	@Override
	public int[] batchCreateNewEntryRow(String entryKey, int count) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		int[] idx = new int[count];
		RowDataEntity[] added = new RowDataEntity[count];
		for (int i = 0; i < count; i++) {
			DynamicObject row = rows.addNew();
			idx[i] = rows.size() - 1;
			added[i] = new RowDataEntity(idx[i], row);
		}
		afterAdd(entryKey, idx, added);
		return idx;
	}

	/** Rows made of the setter's columns, with their values typed as the layout tells. */
	public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		int[] idx = new int[setter.getCount()];
		RowDataEntity[] added = new RowDataEntity[idx.length];
		for (int i = 0; i < idx.length; i++) {
			DynamicObject row = rows.addNew();
			for (String field : setter.getFields()) {
				row.set(field, coerce(field, setter.getValue(field, i), row));
			}
			idx[i] = rows.size() - 1;
			added[i] = new RowDataEntity(idx[i], row);
		}
		afterAdd(entryKey, idx, added);
		return idx;
	}

	private void afterAdd(String entryKey, int[] idx, RowDataEntity[] added) {
		if (idx.length > 0) {
			focusRows.put(entryKey, idx[idx.length - 1]);
		}
		if (initDepth > 0 || idx.length == 0) {
			return;
		}
		dataChanged = true;
		AfterAddRowEventArgs args = new AfterAddRowEventArgs(entryProp(entryKey), added);
		for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
			l.afterAddRow(args);
		}
	}

	@Override
	public void deleteEntryRow(String entryKey, int row) {
		if (initDepth == 0) {
			BeforeDeleteRowEventArgs args = new BeforeDeleteRowEventArgs(new int[] {row});
			for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
				l.beforeDeleteRow(args);
			}
			if (args.isCancel()) {
				return;
			}
			dataChanged = true;
		}
		// Unlike the platform model, which also sends afterDeleteRow to its listeners once a row
		// is gone, this stub sends no event after the removal; only beforeDeleteRow runs, and only
		// outside init.
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		rows.remove(row);
		for (int i = 0; i < rows.size(); i++) {
			rows.get(i).set("seq", i + 1);
		}
	}

	@Override
	public void deleteEntryData(String entryKey) {
		getEntryEntity(entryKey).clear();
		focusRows.remove(entryKey);
		if (initDepth == 0) {
			dataChanged = true;
		}
	}

	@Override
	public void beginInit() {
		initDepth++;
	}

	@Override
	public void endInit() {
		if (initDepth > 0) {
			initDepth--;
		}
	}

	@Override
	public void setDataChanged(boolean changed) {
		this.dataChanged = changed;
	}

	@Override
	public boolean getDataChanged() {
		return dataChanged;
	}

	private EntryProp entryProp(String entryKey) {
		return new EntryProp(entryKey, data.getDynamicObjectType().entryType(entryKey));
	}

	/** The entry holding a field: as the layout declares it, else from the data; null for a header field. */
	private String entryOf(String key, int row) {
		if (layout.typeOf(key) != null) {
			return layout.entryOf(key);
		}
		if (data.values().containsKey(key)) {
			return null;
		}
		String only = null;
		int count = 0;
		for (Map.Entry<String, Object> e : data.values().entrySet()) {
			if (e.getValue() instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = (DynamicObjectCollection) e.getValue();
				if (rows.getDynamicObjectType() != null && rows.getDynamicObjectType().getProperties().containsKey(key)) {
					return e.getKey();
				}
				for (DynamicObject r : rows) {
					if (r.values().containsKey(key)) {
						return e.getKey();
					}
				}
				if (!rows.isEmpty() && !isMultiRef(rows)) {
					only = e.getKey();
					count++;
				}
			}
		}
		if (row >= 0 && count == 1) {
			return only;
		}
		return row >= 0 && count == 0 && !layout.getEntries().isEmpty() ? layout.getEntries().keySet().iterator().next() : null;
	}

	private static boolean isMultiRef(DynamicObjectCollection rows) {
		return rows.get(0).values().containsKey("fbasedataid");
	}

	private Object read(DynamicObject target, String key) {
		if (target == null) {
			return null;
		}
		Object v = target.get(key);
		if (v != null) {
			return v;
		}
		String type = layout.typeOf(key);
		if (type == null) {
			return null;
		}
		if (layout.isMulti(key)) {
			return target.getDynamicObjectCollection(key);
		}
		switch (type) {
			case "decimal":
				return java.math.BigDecimal.ZERO;
			case "integer":
				return Integer.valueOf(0);
			case "long":
				return Long.valueOf(0L);
			case "boolean":
				return Boolean.FALSE;
			case "text":
			case "combo":
				return "";
			default:
				return null;
		}
	}

	/** A value as the field holds it: references resolved from the store, numbers and flags typed. */
	public Object coerce(String key, Object value, DynamicObject target) {
		String refEntity = layout.refEntityOf(key);
		if (layout.isMulti(key)) {
			return toRefRows(key, value, target, refEntity);
		}
		if (refEntity != null) {
			return toRef(value, refEntity);
		}
		String type = layout.typeOf(key);
		if (type == null) {
			Object cur = target.values().get(key);
			if (cur instanceof DynamicObject && !(value instanceof DynamicObject) && value != null && !"".equals(value)) {
				return toRef(value, ((DynamicObject) cur).getDataEntityType().getName());
			}
			return value;
		}
		if (value == null) {
			// Number and flag fields hold no null: clearing one sets it to 0 / false.
			return "decimal".equals(type) || "integer".equals(type) || "long".equals(type) || "boolean".equals(type)
					? coerce(key, Integer.valueOf(0), target) : null;
		}
		switch (type) {
			case "decimal":
				return Values.toBigDecimal(value);
			case "integer":
				return Integer.valueOf((int) Values.toLong(value));
			case "long":
				return Long.valueOf(Values.toLong(value));
			case "boolean":
				return Boolean.valueOf(Values.toBoolean(value));
			case "date":
				return Values.toDate(value);
			default:
				return value instanceof String ? value : Values.toStr(value);
		}
	}

	private static Object toRef(Object value, String refEntity) {
		if (value == null || value instanceof DynamicObject) {
			return value;
		}
		Object id = value;
		if (id instanceof String && ((String) id).matches("-?\\d+")) {
			id = Long.valueOf((String) id);
		} else if (id instanceof Integer) {
			id = Long.valueOf(((Integer) id).longValue());
		}
		if (Values.isEmptyId(id)) {
			return null;
		}
		DynamicObject obj = Store.get(refEntity, id);
		if (obj == null && refEntity.indexOf('.') > 0) {
			obj = findRow(refEntity.substring(0, refEntity.indexOf('.')), refEntity.substring(refEntity.indexOf('.') + 1), id);
		}
		if (obj == null) {
			obj = new DynamicObject(refEntity);
			obj.set("id", id);
		}
		return obj;
	}

	/** An entry row of a stored bill ("entity.entry" references point at entry rows). */
	private static DynamicObject findRow(String entity, String entry, Object id) {
		Object key = Values.idKey(id);
		for (DynamicObject bill : Store.list(entity)) {
			for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
				if (Values.idKey(row.getPkValue()).equals(key)) {
					return row;
				}
			}
		}
		return null;
	}

	private DynamicObjectCollection toRefRows(String key, Object value, DynamicObject target, String refEntity) {
		DynamicObjectCollection rows = new DynamicObjectCollection(target.getDynamicObjectType().entryType(key), target);
		List<Object> items = new ArrayList<>();
		if (value instanceof Object[]) {
			for (Object o : (Object[]) value) {
				items.add(o);
			}
		} else if (value instanceof Collection) {
			items.addAll((Collection<?>) value);
		} else if (value != null) {
			items.add(value);
		}
		for (Object item : items) {
			if (item instanceof DynamicObject && ((DynamicObject) item).values().containsKey("fbasedataid")) {
				item = ((DynamicObject) item).get("fbasedataid");
			}
			DynamicObject ref = (DynamicObject) toRef(item, refEntity);
			if (ref != null) {
				DynamicObject row = rows.addNew();
				row.set("fbasedataid", ref);
			}
		}
		return rows;
	}

	private static boolean same(Object a, Object b) {
		if (a instanceof DynamicObject && b instanceof DynamicObject) {
			return ((DynamicObject) a).getDataEntityType().getName().equals(((DynamicObject) b).getDataEntityType().getName())
					&& Values.idKey(((DynamicObject) a).getPkValue()).equals(Values.idKey(((DynamicObject) b).getPkValue()));
		}
		if (a instanceof java.math.BigDecimal && b instanceof java.math.BigDecimal) {
			return ((java.math.BigDecimal) a).compareTo((java.math.BigDecimal) b) == 0;
		}
		if (a instanceof DynamicObjectCollection || b instanceof DynamicObjectCollection) {
			return a == b;
		}
		return Objects.equals(a, b);
	}
}
