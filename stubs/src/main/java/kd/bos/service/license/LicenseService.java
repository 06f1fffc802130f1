// Stand-in for the host platform's licence check: the run holds no licence, so every check is refused.
package kd.bos.service.license;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.host.Recorder;

public final class LicenseService {

	private LicenseService() {
	}

	/** Checks the licence of one feature of an application; always refused, and the check is recorded. */
	public static LicenseCheckResult checkFeature(String appId, String feature) {
		LicenseCheckResult result = new LicenseCheckResult(false,
				String.format("未获得应用“%s”的“%s”功能许可，请联系管理员。", appId, feature));
		Map<String, Object> seen = new LinkedHashMap<>();
		seen.put("app", appId);
		seen.put("feature", feature);
		seen.put("pass", result.isPass());
		Recorder.add("license", seen);
		return result;
	}
}
