// Stand-in for the host's record of one changed value: the object, the row, the old and the new value.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {

	private final DynamicObject dataEntity;
	private final Object newValue;
	private final Object oldValue;
	private final int rowIndex;

	public ChangeData(DynamicObject dataEntity, Object newValue, Object oldValue, int rowIndex) {
		this.dataEntity = dataEntity;
		this.newValue = newValue;
		this.oldValue = oldValue;
		this.rowIndex = rowIndex;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	public Object getNewValue() {
		return newValue;
	}

	public Object getOldValue() {
		return oldValue;
	}

	/** The entry row, or -1 for a header field. */
	public int getRowIndex() {
		return rowIndex;
	}
}
