// Stand-in for the host platform's licence check result: passed or not, and the refusal text.
package kd.bos.service.license;

public class LicenseCheckResult {

	private final boolean pass;
	private final String message;

	public LicenseCheckResult(boolean pass, String message) {
		this.pass = pass;
		this.message = message;
	}

	public boolean isPass() {
		return pass;
	}

	public String getMessage() {
		return message;
	}
}
