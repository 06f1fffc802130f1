// Stand-in for the host platform's event after a push made its target bills.
package kd.bos.entity.botp.plugin.args;

import kd.bos.entity.ExtendedDataEntitySet;

public class AfterConvertEventArgs {

	private final ExtendedDataEntitySet targetExtDataEntitySet;

	public AfterConvertEventArgs(ExtendedDataEntitySet targetExtDataEntitySet) {
		this.targetExtDataEntitySet = targetExtDataEntitySet;
	}

	/** The target bills and their entry rows, by entity key. */
	public ExtendedDataEntitySet getTargetExtDataEntitySet() {
		return targetExtDataEntitySet;
	}
}
