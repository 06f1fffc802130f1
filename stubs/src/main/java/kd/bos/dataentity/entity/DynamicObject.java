// Stand-in for the host platform's data object: values by property name, typed reads, references and entries.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Store;

public class DynamicObject extends DataEntityBase {

	private final DynamicObjectType type;
	private final Map<String, Object> values = new LinkedHashMap<>();
	private Object parent;

	public DynamicObject() {
		this(new DynamicObjectType(""));
	}

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	/** Host: an object of the named entity ({@code entity.entry} gives an entry row). */
	public DynamicObject(String entityName) {
		this(typeOf(entityName));
	}

	private static DynamicObjectType typeOf(String entityName) {
		int dot = entityName.indexOf('.');
		if (dot < 0) {
			return EntityMetadataCache.getDataEntityType(entityName);
		}
		return EntityMetadataCache.getDataEntityType(entityName.substring(0, dot)).entryType(entityName.substring(dot + 1));
	}

	/** Host: the values by property name. */
	public Map<String, Object> values() {
		return values;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	@Override
	public Object getPkValue() {
		Object id = values.get("id");
		return id == null ? Long.valueOf(0L) : id;
	}

	public Object getParent() {
		return parent;
	}

	public void setParent(Object parent) {
		this.parent = parent;
	}

	public boolean containsProperty(String name) {
		return values.containsKey(name) || type.getProperties().containsKey(name);
	}

	public Object get(String name) {
		Object v = values.get(name);
		if (v != null || values.containsKey(name)) {
			return v;
		}
		int dot = name.indexOf('.');
		if (dot > 0) {
			DynamicObject ref = getDynamicObject(name.substring(0, dot));
			return ref == null ? null : ref.get(name.substring(dot + 1));
		}
		if (name.endsWith("_id")) {
			Object ref = values.get(name.substring(0, name.length() - 3));
			return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : Long.valueOf(0L);
		}
		if (type.getProperties().get(name) instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) {
			return getDynamicObjectCollection(name);
		}
		// property names are not case-sensitive (callers read "bizType", "fbasedataId")
		for (Map.Entry<String, Object> e : values.entrySet()) {
			if (e.getKey().equalsIgnoreCase(name)) {
				return e.getValue();
			}
		}
		// A property that is neither set nor declared reads null in this stub, unlike the
		// platform's DynamicObject, which throws for a property its type does not have.
		return null;
	}

	public Object get(int index) {
		return get(type.getProperties().get(index).getName());
	}

	public void set(String name, Object value) {
		if (name.endsWith("_id") && !values.containsKey(name) && setRefId(name.substring(0, name.length() - 3), value)) {
			return;
		}
		if (value instanceof DynamicObjectCollection) {
			DynamicObjectCollection rows = (DynamicObjectCollection) value;
			rows.setParent(this);
			for (DynamicObject row : rows) {
				row.setParent(this);
			}
		}
		values.put(name, value);
		type.register(name, value);
	}

	/** {@code x_id} set: keeps or swaps the referenced object of {@code x}; false when x is no reference. */
	private boolean setRefId(String ref, Object id) {
		Object cur = values.get(ref);
		String refEntity = null;
		if (cur instanceof DynamicObject) {
			refEntity = ((DynamicObject) cur).getDataEntityType().getName();
		} else if (type.getProperties().get(ref) instanceof kd.bos.entity.property.BasedataProp) {
			refEntity = ((kd.bos.entity.property.BasedataProp) type.getProperties().get(ref)).getBaseEntityId();
		}
		if (refEntity == null) {
			return false;
		}
		if (cur instanceof DynamicObject && Values.idKey(((DynamicObject) cur).getPkValue()).equals(Values.idKey(id))) {
			return true;
		}
		DynamicObject target = Values.isEmptyId(id) ? null : Store.get(refEntity, id);
		if (target == null && !Values.isEmptyId(id)) {
			target = new DynamicObject(refEntity);
			target.set("id", id);
		}
		values.put(ref, target);
		return true;
	}

	public String getString(String name) {
		Object v = get(name);
		return v == null ? "" : Values.toStr(v);
	}

	public long getLong(String name) {
		return Values.toLong(get(name));
	}

	public int getInt(String name) {
		return (int) Values.toLong(get(name));
	}

	public BigDecimal getBigDecimal(String name) {
		return Values.toBigDecimal(get(name));
	}

	public boolean getBoolean(String name) {
		return Values.toBoolean(get(name));
	}

	public Date getDate(String name) {
		return Values.toDate(get(name));
	}

	public Date getDate(IDataEntityProperty prop) {
		return getDate(prop.getName());
	}

	public DynamicObject getDynamicObject(String name) {
		Object v = get(name);
		return v instanceof DynamicObject ? (DynamicObject) v : null;
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		Object v = values.get(name);
		if (v instanceof DynamicObjectCollection) {
			return (DynamicObjectCollection) v;
		}
		DynamicObjectCollection rows = new DynamicObjectCollection(type.entryType(name), this);
		if (v instanceof List) {
			for (Object o : (List<?>) v) {
				if (o instanceof DynamicObject) {
					rows.add((DynamicObject) o);
				}
			}
		}
		values.put(name, rows);
		return rows;
	}

	@Override
	public String toString() {
		return type.getName() + values;
	}
}
