package kd.scmc.im.business.pojo;

/**
 * The outcome of one import check: valid until an error is set, then invalid with the message.
 */
public class GeneralValResultInfo {

	/**
	 * A result starts valid and only becomes invalid once an error is set.
	 */
	private boolean isVaild = true;
	private String valResult;

	public boolean getIsVaild() {
		return isVaild;
	}

	/** The error message, or null while the check passed. */
	public String getValResult() {
		return valResult;
	}

	/**
	 * Marks the check failed. A second message is appended to the first, so one result can carry
	 * several errors.
	 */
	public void setErrValResult(String errMsg) {
		isVaild = false;
		// Messages are joined with no separator, so "A" then "B" gives "AB".
		valResult = valResult == null ? errMsg : valResult + errMsg;
	}
}
