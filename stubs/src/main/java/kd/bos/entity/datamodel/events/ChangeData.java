// Stand-in for the host's record of one changed value: the row, the old and the new value.
package kd.bos.entity.datamodel.events;

public class ChangeData {

	private final Object newValue;
	private final Object oldValue;
	private final int rowIndex;

	public ChangeData(Object newValue, Object oldValue, int rowIndex) {
		this.newValue = newValue;
		this.oldValue = oldValue;
		this.rowIndex = rowIndex;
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
