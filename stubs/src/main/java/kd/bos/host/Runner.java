// Stand-in for the host platform's start (the program's main): does the host's part for one scenario file (see README).
package kd.bos.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;

public final class Runner {

	private Runner() {
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: run <scenario.json>");
			System.exit(2);
		}
		String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
		System.out.println(JSON.toJSONString(run(text), SerializerFeature.PrettyFormat,
				SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect));
	}

	public static JSONObject run(String scenarioText) throws Exception {
		return run(JSON.parseObject(scenarioText, Feature.OrderedField));
	}

	/** Fills the store, sets the context, fires the events of the scenario's kind and returns the outcome. */
	public static JSONObject run(JSONObject json) throws Exception {
		Store.clear();
		DB.reset();
		Recorder.take();
		Scenario sc = new Scenario(json);
		JSONObject ctx = json.getJSONObject("context") == null ? new JSONObject() : json.getJSONObject("context");
		HostContext.reset(sc.date("date"), ctx.getJSONObject("params"));
		RequestContext rc = RequestContext.get();
		rc.setUserId(ctx.getString("user") == null ? "1" : ctx.getString("user"));
		rc.setRequestId(ctx.getString("requestId"));
		sc.fillStore();
		Store.markClean();
		String kind = json.getString("kind");
		Kind handler = (Kind) Class.forName("kd.bos.host.kind." + Character.toUpperCase(kind.charAt(0)) + kind.substring(1) + "Kind")
				.getDeclaredConstructor().newInstance();
		JSONObject out = new JSONObject(new LinkedHashMap<>());
		out.put("kind", kind);
		out.put("plugin", json.getString("plugin"));
		out.putAll(handler.run(sc));
		out.put("changed", changed());
		out.put("recorded", Recorder.take());
		return out;
	}

	/** The stored objects put or removed since the store was filled, by entity. */
	private static JSONObject changed() {
		JSONObject out = new JSONObject(new LinkedHashMap<>());
		for (Map.Entry<String, Set<Object>> e : Store.changed().entrySet()) {
			JSONArray list = new JSONArray();
			for (Object id : e.getValue()) {
				DynamicObject obj = Store.get(e.getKey(), id);
				if (obj == null) {
					JSONObject removed = new JSONObject(new LinkedHashMap<>());
					removed.put("id", id);
					removed.put("removed", true);
					list.add(removed);
				} else {
					list.add(Json.object(obj));
				}
			}
			out.put(e.getKey(), list);
		}
		return out;
	}

	/** Reads a scenario file from the classpath (tests). */
	public static JSONObject runResource(String path) throws Exception {
		String text = Json.resource(path);
		if (text == null) {
			throw new IOException("no scenario " + path);
		}
		return run(text);
	}
}
