// Stand-in for the host platform's task scheduler (runner kind "task"): executes a scheduled task.
package kd.bos.host.kind;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.host.Kind;
import kd.bos.host.Scenario;
import kd.bos.schedule.executor.AbstractTask;

/**
 * Scenario: plugin (the task class), params (the job parameters), sql and tables (as for "upgrade"). The task is
 * executed with the run's context and the job parameters.
 */
public class TaskKind implements Kind {

	@Override
	@SuppressWarnings("unchecked")
	public JSONObject run(Scenario sc) throws Exception {
		JSONObject json = sc.json();
		UpgradeKind.setUpTables(json);
		AbstractTask task = (AbstractTask) sc.plugin();
		JSONObject out = new JSONObject(new LinkedHashMap<>());
		try {
			Object params = json.get("params") == null ? new HashMap<String, Object>()
					: ServiceKind.convert(sc, json.get("params"), Map.class);
			task.execute(RequestContext.get(), (Map<String, Object>) params);
			out.put("done", true);
		} catch (RuntimeException e) {
			out.put("done", false);
			out.put("error", ServiceKind.error(e));
		}
		if (json.getJSONArray("tables") != null) {
			out.put("tables", UpgradeKind.tables(json));
		}
		return out;
	}
}
