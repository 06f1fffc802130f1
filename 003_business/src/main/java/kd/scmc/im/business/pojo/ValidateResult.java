package kd.scmc.im.business.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of the import checks of one bill: every error message in the order found.
 */
public class ValidateResult extends GeneralValResultInfo {

	private final List<String> valResults = new ArrayList<>();

	@Override
	public void setErrValResult(String errMsg) {
		// The superclass call keeps isVaild and the joined text in step. The list keeps each
		// message separately.
		super.setErrValResult(errMsg);
		valResults.add(errMsg);
	}

	public List<String> getValResults() {
		// Returns the live list, not a copy.
		return valResults;
	}

	@Override
	public String toString() {
		return "ValidateResult{isVaild=" + getIsVaild() + ", valResults=" + valResults + "}";
	}
}
