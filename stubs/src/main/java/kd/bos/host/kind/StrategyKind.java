// Stand-in for the host's field picker (runner kind "strategy"): a field selection strategy asked about entries and fields of a bill, as a field picker asks.
// Scenario: plugin (class), args (constructor arguments: text, {"field": "entity.key"} or {"field":
// "entity.entry.key"} for a property, {"entry": "entity.entry"} for an entry type; the store's bills give the
// metadata), method (default for the calls) and calls: each [arguments] or {method, args}. Prints result, one
// {method, args, result} per call.
package kd.bos.host.kind;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Json;
import kd.bos.host.Kind;
import kd.bos.host.Scenario;

public class StrategyKind implements Kind {

	@Override
	public JSONObject run(Scenario sc) throws Exception {
		JSONObject json = sc.json();
		Class<?> cls = Class.forName(json.getString("plugin"));
		JSONArray ctorArgs = json.getJSONArray("args") == null ? new JSONArray() : json.getJSONArray("args");
		Object strategy = FunctionKind.construct(sc, cls, ctorArgs, null);
		JSONArray result = new JSONArray();
		for (Object call : json.getJSONArray("calls")) {
			String name = json.getString("method");
			JSONArray args;
			if (call instanceof JSONObject) {
				name = ((JSONObject) call).getString("method");
				args = ((JSONObject) call).getJSONArray("args");
			} else {
				args = (JSONArray) call;
			}
			Method m = (Method) ServiceKind.find(cls.getMethods(), name, args.size());
			JSONObject item = new JSONObject(new LinkedHashMap<>());
			item.put("method", name);
			item.put("args", args);
			item.put("result", Json.of(m.invoke(strategy,
					FunctionKind.values(sc, m.getParameterTypes(), m.getGenericParameterTypes(), false, args, null))));
			result.add(item);
		}
		JSONObject out = new JSONObject(new LinkedHashMap<>());
		out.put("result", result);
		return out;
	}
}
