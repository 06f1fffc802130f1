// Stand-in for the host platform's dynamic entity type: a name and the properties seen on its objects.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

	private final String name;
	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

	public DynamicObjectType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public LocaleString getDisplayName() {
		return new LocaleString(name);
	}

	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	public DynamicProperty getProperty(String name) {
		return (DynamicProperty) properties.get(name);
	}

	/** The table of the entity: {@code t_<name>}. */
	public String getAlias() {
		return "t_" + name;
	}

	/** This application keeps its data on the supply-chain route. */
	public String getDBRouteKey() {
		return "scm";
	}

	/** Host: notes a property when an object of this type is given a value for it. */
	public synchronized void register(String key, Object value) {
		IDataEntityProperty p = properties.get(key);
		if (p != null && (value == null || p.getClass() != DynamicProperty.class)) {
			return;
		}
		DynamicProperty np = newProperty(key, value);
		if (p != null && np.getClass() == DynamicProperty.class) {
			return;
		}
		np.setParent(this);
		if (p != null) {
			properties.set(properties.indexOf(p), np);
		} else {
			properties.add(np);
		}
	}

	/** Host: the type of the rows of entry {@code key} of this type. */
	public synchronized DynamicObjectType entryType(String key) {
		IDataEntityProperty p = properties.get(key);
		if (p instanceof DynamicCollectionProperty) {
			return ((DynamicCollectionProperty) p).getItemType();
		}
		DynamicCollectionProperty np = newCollectionProperty(key);
		np.setParent(this);
		if (p != null) {
			properties.set(properties.indexOf(p), np);
		} else {
			properties.add(np);
		}
		return np.getItemType();
	}

	protected DynamicProperty newProperty(String key, Object value) {
		if (value instanceof DynamicObjectCollection) {
			return new DynamicCollectionProperty(key, ((DynamicObjectCollection) value).getDynamicObjectType());
		}
		return new DynamicProperty(key);
	}

	protected DynamicCollectionProperty newCollectionProperty(String key) {
		return new DynamicCollectionProperty(key, new DynamicObjectType(key));
	}

	@Override
	public String toString() {
		return name;
	}
}
