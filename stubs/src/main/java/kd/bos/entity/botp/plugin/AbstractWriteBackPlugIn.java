// Stand-in for the host platform's write-back plug-in base: the writing operation and the write-back's events.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.botp.plugin.args.AfterExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;

public abstract class AbstractWriteBackPlugIn {

	private String opType;

	/** The operation of the target bill that writes back (audit, unaudit, ...). */
	public String getOpType() {
		return opType;
	}

	/** Host: set before the write-back fires its events. */
	public void setOpType(String opType) {
		this.opType = opType;
	}

	/** Fired before the source bills are read: the plug-in may ask for more fields. */
	public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
	}

	/** Fired per written-back source row after its excess check. */
	public void afterExcessCheck(AfterExcessCheckEventArgs e) {
	}

	/** Fired after the written-back source bills are saved. */
	public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
	}
}
