package kd.scmc.im.business.pojo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The import check outcomes of several bills, one ValidateResult per bill id.
 */
public class ValidateResultCollection {

	/**
	 * Insertion order keeps bills in the order they were first accessed.
	 */
	private final Map<String, ValidateResult> results = new LinkedHashMap<>();

	/** Adds the errors of a check to the bill's result; a passed (or null) check adds nothing. */
	public void addValidateResult(String billId, ValidateResult validateResult) {
		// A passed result adds nothing and creates no entry for the bill.
		if (validateResult == null || validateResult.getIsVaild()) {
			return;
		}
		ValidateResult billResult = getValidateResult(billId);
		for (String errMsg : validateResult.getValResults()) {
			// Copies message by message so the bill's joined text and list both grow.
			billResult.setErrValResult(errMsg);
		}
	}

	/** Adds one error message to the bill's result. */
	public void addValidateInfo(String billId, String errMsg) {
		getValidateResult(billId).setErrValResult(errMsg);
	}

	/** The bill's result; a bill without errors has a valid, empty one. */
	public ValidateResult getValidateResult(String billId) {
		// Calling this getter inserts an empty, valid result for an unknown bill id.
		ValidateResult billResult = results.get(billId);
		if (billResult == null) {
			billResult = new ValidateResult();
			results.put(billId, billResult);
		}
		return billResult;
	}
}
