// Stand-in for the host platform's error of an operation or validator on one bill.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {

	private final String errorCode;
	private final ErrorLevel level;
	private final Object pkValue;
	private String title;
	private String message;
	private int dataEntityIndex = -1;

	/** errorCode names who raised it (the validator or plug-in); pkValue the bill's id. */
	public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue) {
		this.errorCode = errorCode;
		this.level = level;
		this.pkValue = pkValue;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public ErrorLevel getLevel() {
		return level;
	}

	@Override
	public Object getPkValue() {
		return pkValue;
	}

	@Override
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/** Host extra: position of the bill in the operation's batch, -1 when not known. */
	public int getDataEntityIndex() {
		return dataEntityIndex;
	}

	public void setDataEntityIndex(int dataEntityIndex) {
		this.dataEntityIndex = dataEntityIndex;
	}
}
