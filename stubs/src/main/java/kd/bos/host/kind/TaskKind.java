// Runner kind "task": builds a background or scheduled task and runs it.
package kd.bos.host.kind;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.host.Json;
import kd.bos.host.Kind;
import kd.bos.host.Scenario;
import kd.bos.schedule.executor.AbstractTask;

/**
 * Scenario: plugin (class), args (its constructor's arguments, as for "service"), params (a scheduled task's job
 * parameters), sql and tables (as for "upgrade"). A scheduled task is executed with the run's context and the job
 * parameters; any other task is run.
 */
public class TaskKind implements Kind {

	@Override
	@SuppressWarnings("unchecked")
	public JSONObject run(Scenario sc) throws Exception {
		JSONObject json = sc.json();
		UpgradeKind.setUpTables(json);
		JSONArray args = json.getJSONArray("args");
		Object task = args == null ? sc.plugin() : ServiceKind.construct(sc, Class.forName(json.getString("plugin")), args);
		JSONObject out = new JSONObject(new LinkedHashMap<>());
		try {
			if (task instanceof AbstractTask) {
				Object params = json.get("params") == null ? new HashMap<String, Object>()
						: ServiceKind.convert(sc, json.get("params"), Map.class);
				((AbstractTask) task).execute(RequestContext.get(), (Map<String, Object>) params);
			} else if (task instanceof Runnable) {
				((Runnable) task).run();
			} else {
				out.put("result", Json.of(((Callable<?>) task).call()));
			}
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
