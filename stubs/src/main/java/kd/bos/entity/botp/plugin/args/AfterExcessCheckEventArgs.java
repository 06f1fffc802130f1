// Stand-in for the host platform's event after the excess check of one written-back source row.
package kd.bos.entity.botp.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;

public class AfterExcessCheckEventArgs {

	private final BillEntityType srcSubMainType;
	private final DynamicObject srcActiveRow;
	private final DynamicObject targetActiveRow;
	private boolean excess;
	private String message;

	public AfterExcessCheckEventArgs(BillEntityType srcSubMainType, DynamicObject srcActiveRow,
			DynamicObject targetActiveRow) {
		this.srcSubMainType = srcSubMainType;
		this.srcActiveRow = srcActiveRow;
		this.targetActiveRow = targetActiveRow;
	}

	public BillEntityType getSrcSubMainType() {
		return srcSubMainType;
	}

	public DynamicObject getSrcActiveRow() {
		return srcActiveRow;
	}

	public DynamicObject getTargetActiveRow() {
		return targetActiveRow;
	}

	public boolean isExcess() {
		return excess;
	}

	/** True stops the operation with the message. */
	public void setExcess(boolean excess) {
		this.excess = excess;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
