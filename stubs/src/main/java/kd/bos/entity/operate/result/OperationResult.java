// Stand-in for the host platform's outcome of an operation: the ids that passed, the errors of those that did not.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;

public class OperationResult {

	private boolean success = true;
	private String message;
	private final List<Object> successPkIds = new ArrayList<>();
	private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
	private final ValidateResult validateResult = new ValidateResult();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	/** The overall message; when none was set, the errors' messages one per line. */
	public String getMessage() {
		if (message != null) {
			return message;
		}
		StringBuilder sb = new StringBuilder();
		for (IOperateInfo info : getAllErrorOrValidateInfo()) {
			if (sb.length() > 0) {
				sb.append('\n');
			}
			sb.append(info.getMessage());
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public void addSuccessPkId(Object pkId) {
		successPkIds.add(pkId);
	}

	/** Errors of the operation itself (not of its validators); plug-ins may add to it. */
	public List<OperateErrorInfo> getAllErrorInfo() {
		return allErrorInfo;
	}

	public void addErrorInfo(OperateErrorInfo errorInfo) {
		allErrorInfo.add(errorInfo);
	}

	public ValidateResult getValidateResult() {
		return validateResult;
	}

	/** The validators' messages followed by the operation's own errors. */
	public List<IOperateInfo> getAllErrorOrValidateInfo() {
		List<IOperateInfo> all = new ArrayList<>(validateResult.getAllErrorInfo());
		all.addAll(allErrorInfo);
		return all;
	}
}
