// Stand-in for the host's editor of a field on a form.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

	public IDataEntityProperty getProperty() {
		return new DynamicProperty(key);
	}
}
