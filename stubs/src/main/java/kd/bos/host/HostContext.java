// Stand-in for the host platform: the scenario's context (date, parameters) as the host would give it.
package kd.bos.host;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class HostContext {

	private static final Map<String, Object> PARAMS = new HashMap<>();
	private static Date now;

	private HostContext() {
	}

	public static Map<String, Object> params() {
		return PARAMS;
	}

	public static Date now() {
		return now == null ? new Date() : new Date(now.getTime());
	}

	static void reset(Date date, Map<String, Object> params) {
		now = date;
		PARAMS.clear();
		if (params != null) {
			PARAMS.putAll(params);
		}
	}
}
