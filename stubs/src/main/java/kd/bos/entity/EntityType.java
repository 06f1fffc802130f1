// Stand-in for the host platform's entity type: the fields of one entity (header or entry) that its shipped metadata declares or the run shows.
package kd.bos.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.mvc.form.FormLayout;

public class EntityType extends DynamicObjectType {

	public EntityType(String name) {
		super(name);
	}

	/** The plain fields of this entity (no entries). */
	public Map<String, IDataEntityProperty> getFields() {
		Map<String, IDataEntityProperty> map = new LinkedHashMap<>();
		for (IDataEntityProperty p : getProperties()) {
			if (!(p instanceof DynamicCollectionProperty)) {
				map.put(p.getName(), p);
			}
		}
		return map;
	}

	/** A field of this entity or of its entries; {@code entry.field} names an entry's field. */
	public IDataEntityProperty findProperty(String name) {
		int dot = name.indexOf('.');
		if (dot > 0) {
			IDataEntityProperty p = getProperties().get(name.substring(0, dot));
			if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() instanceof EntityType) {
				return ((EntityType) ((DynamicCollectionProperty) p).getItemType()).findProperty(name.substring(dot + 1));
			}
			return null;
		}
		IDataEntityProperty p = getProperties().get(name);
		if (p != null) {
			return p;
		}
		for (IDataEntityProperty c : getProperties()) {
			if (c instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) c).getItemType() instanceof EntityType) {
				p = ((EntityType) ((DynamicCollectionProperty) c).getItemType()).findProperty(name);
				if (p != null) {
					return p;
				}
			}
		}
		return null;
	}

	/** Host: a field that the entity's shipped metadata declares, with its type as in {@code forms/<formId>.json}. */
	public synchronized void declare(String key, String type) {
		DynamicProperty p;
		if ("date".equals(type)) {
			p = new DateTimeProp(key);
		} else if (FormLayout.isReference(type) && !type.startsWith("mulbasedata:")) {
			p = new BasedataProp(key, type);
		} else {
			p = new DynamicProperty(key);
		}
		p.setParent(this);
		getProperties().add(p);
	}

	/** Only field kinds the values show are told apart; decimals by the usual key names. */
	@Override
	protected DynamicProperty newProperty(String key, Object value) {
		if (value instanceof DynamicObjectCollection) {
			DynamicObjectType item = ((DynamicObjectCollection) value).getDynamicObjectType();
			return item == null ? newCollectionProperty(key) : newCollectionProperty(key, item);
		}
		if (value instanceof DynamicObject) {
			return new BasedataProp(key, ((DynamicObject) value).getDataEntityType().getName());
		}
		if (value instanceof Date) {
			return new DateTimeProp(key);
		}
		if (value instanceof BigDecimal && key.contains("price")) {
			return new PriceProp(key);
		}
		if (value instanceof BigDecimal && key.contains("amount")) {
			return new AmountProp(key);
		}
		return new DynamicProperty(key);
	}

	@Override
	protected DynamicCollectionProperty newCollectionProperty(String key) {
		return newCollectionProperty(key, key.endsWith("_lk") ? new LinkEntryType(key, this) : new EntryType(key, this));
	}

	private DynamicCollectionProperty newCollectionProperty(String key, DynamicObjectType item) {
		return this instanceof EntryType ? new SubEntryProp(key, item) : new EntryProp(key, item);
	}
}
