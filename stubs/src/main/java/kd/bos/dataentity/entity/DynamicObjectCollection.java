// Stand-in for the host platform's entry rows: a list of DynamicObjects with a row type and a parent.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private static final long serialVersionUID = 1L;

	private transient DynamicObjectType type;
	private transient Object parent;

	public DynamicObjectCollection() {
	}

	public DynamicObjectCollection(DynamicObjectType type, Object parent) {
		this.type = type;
		this.parent = parent;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public void setParent(Object parent) {
		this.parent = parent;
	}

	/** A new row at the end: seq is its position, and it gets a fresh id. */
	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(type == null ? new DynamicObjectType("") : type);
		row.set("seq", size() + 1);
		row.set("id", Store.newId());
		add(row);
		return row;
	}

	@Override
	public boolean add(DynamicObject row) {
		adopt(row);
		return super.add(row);
	}

	@Override
	public void add(int index, DynamicObject row) {
		adopt(row);
		super.add(index, row);
	}

	@Override
	public boolean addAll(java.util.Collection<? extends DynamicObject> rows) {
		for (DynamicObject row : rows) {
			adopt(row);
		}
		return super.addAll(rows);
	}

	private void adopt(DynamicObject row) {
		if (row != null && parent instanceof DynamicObject) {
			row.setParent(parent);
		}
		if (type == null && row != null) {
			type = row.getDynamicObjectType();
		}
	}
}
