// Stand-in for the host platform's validation result: the errors the validators of one operation added.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {

	private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

	/** Every message added so far, by all validators of the operation, in the order added. */
	public List<OperateErrorInfo> getAllErrorInfo() {
		return allErrorInfo;
	}

	/** True while no message above the warning level was added. */
	public boolean isSuccess() {
		for (OperateErrorInfo info : allErrorInfo) {
			if (info.getLevel() != ErrorLevel.Warning) {
				return false;
			}
		}
		return true;
	}
}
