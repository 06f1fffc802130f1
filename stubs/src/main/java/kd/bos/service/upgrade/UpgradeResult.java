// Stand-in for the host platform's upgrade result: success flag, log and error text of one upgrade step.
package kd.bos.service.upgrade;

public class UpgradeResult {

	/** A step that does nothing has succeeded. */
	private boolean success = true;
	private String log;
	private String errorInfo;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getLog() {
		return log;
	}

	public void setLog(String log) {
		this.log = log;
	}

	public String getErrorInfo() {
		return errorInfo;
	}

	public void setErrorInfo(String errorInfo) {
		this.errorInfo = errorInfo;
	}
}
