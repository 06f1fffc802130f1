// Stand-in for the host platform's property of a dynamic entity type: reads its value from an object.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {

	private final String name;
	private IDataEntityType parent;

	public DynamicProperty(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** No form metadata in the run: the display name is the field key. */
	public LocaleString getDisplayName() {
		return new LocaleString(name);
	}

	public IDataEntityType getParent() {
		return parent;
	}

	public void setParent(IDataEntityType parent) {
		this.parent = parent;
	}

	public Object getValue(DynamicObject dataEntity) {
		return dataEntity.get(name);
	}

	@Override
	public String toString() {
		return name;
	}
}
