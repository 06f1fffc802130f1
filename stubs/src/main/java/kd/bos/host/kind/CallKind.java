// Stand-in for another application calling this one (runner kind "call"): another application calls one public method of the named class; prints what it returned and the objects it was handed as they are afterwards.
// Scenario: plugin (class), method, args (JSON values; a list of objects for a collection of objects: {"ref": entity, "id": n} a stored one, {"entity": e, ...} a new one).
package kd.bos.host.kind;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.LinkedHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Json;
import kd.bos.host.Kind;
import kd.bos.host.Scenario;

public class CallKind implements Kind {

	@Override
	public JSONObject run(Scenario sc) throws Exception {
		JSONObject json = sc.json();
		Class<?> cls = Class.forName(json.getString("plugin"));
		JSONArray args = json.getJSONArray("args") == null ? new JSONArray() : json.getJSONArray("args");
		Method m = (Method) ServiceKind.find(cls.getMethods(), json.getString("method"), args.size());
		Object target = Modifier.isStatic(m.getModifiers()) ? null : sc.plugin();
		Object[] values = ServiceKind.args(sc, m, args);
		JSONObject out = new JSONObject(new LinkedHashMap<>());
		try {
			Object ret = m.invoke(target, values);
			if (m.getReturnType() != void.class) {
				out.put("returned", Json.of(ret));
			}
		} catch (InvocationTargetException e) {
			out.put("error", ServiceKind.error(e.getCause()));
		}
		JSONArray data = new JSONArray();
		for (Object v : values) {
			if (v instanceof Collection && !((Collection<?>) v).isEmpty() && ((Collection<?>) v).iterator().next() instanceof DynamicObject) {
				data.add(Json.of(v));
			}
		}
		out.put("data", data);
		return out;
	}
}
