// Stand-in for the host platform's parameter reader: system parameters per org, from the scenario's context.
package kd.bos.param;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.HostContext;

/** Context parameters hold them as {"<appId>": {"<orgId>": {"<name>": value}}}. */
public final class ParameterReader {

	private ParameterReader() {
	}

	/** For each asked org that has parameters of the application: org id (as text) to its parameters. */
	@SuppressWarnings("unchecked")
	public static Map<String, Map<String, Object>> loadBatchSystemParameterByOrg(String appNumber, String appId,
			String viewType, List<Long> orgIds, long accountBookId) {
		Map<String, Map<String, Object>> out = new HashMap<>();
		Object app = HostContext.params().get(appId);
		if (!(app instanceof Map) || orgIds == null) {
			return out;
		}
		for (Long orgId : orgIds) {
			Object params = ((Map<String, Object>) app).get(String.valueOf(orgId));
			if (params instanceof Map) {
				out.put(String.valueOf(orgId), new HashMap<>((Map<String, Object>) params));
			}
		}
		return out;
	}
}
