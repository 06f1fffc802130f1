// Stand-in for the host platform's bill entity type: adds the template inheritance path.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class BillEntityType extends MainEntityType {

	public BillEntityType(String name) {
		super(name);
	}

	/** The ids of the templates this entity inherits, as the stored entity object ({@code bos_entityobject}) lists them. */
	public String getInheritPath() {
		for (DynamicObject o : Store.list("bos_entityobject")) {
			if (getName().equals(o.getString("number"))) {
				return o.getString("inheritpath");
			}
		}
		return "";
	}
}
