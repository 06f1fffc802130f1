// Stand-in for the host platform: turns the run's objects into JSON for printing.
package kd.bos.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Json {

	private Json() {
	}

	/** The text of a classpath resource (UTF-8), or null when there is none. */
	public static String resource(String path) throws IOException {
		try (InputStream in = Json.class.getClassLoader().getResourceAsStream(path)) {
			if (in == null) {
				return null;
			}
			byte[] buf = new byte[8192];
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	/** JSON form of a value: a DynamicObject with its values and entries, a reference as {ref, id, number}. */
	public static Object of(Object value) {
		if (value == null || value instanceof String || value instanceof Boolean || value instanceof Character
				|| value instanceof JSONObject || value instanceof JSONArray) {
			return value;
		}
		if (value instanceof BigDecimal) {
			BigDecimal d = ((BigDecimal) value).stripTrailingZeros();
			return d.scale() < 0 ? d.setScale(0) : d;
		}
		if (value instanceof Number) {
			return value;
		}
		if (value instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value).replace(" 00:00:00", "");
		}
		if (value instanceof DynamicObject) {
			return object((DynamicObject) value);
		}
		if (value instanceof Map) {
			JSONObject out = new JSONObject(new LinkedHashMap<>());
			((Map<?, ?>) value).forEach((k, v) -> out.put(String.valueOf(k instanceof DynamicObject ? ref((DynamicObject) k) : k), of(v)));
			return out;
		}
		if (value instanceof Collection) {
			JSONArray out = new JSONArray();
			for (Object o : (Collection<?>) value) {
				out.add(of(o));
			}
			return out;
		}
		if (value.getClass().isArray()) {
			JSONArray out = new JSONArray();
			for (int i = 0; i < Array.getLength(value); i++) {
				out.add(of(Array.get(value, i)));
			}
			return out;
		}
		if (value instanceof Enum || value.getClass().getName().startsWith("java.")) {
			return String.valueOf(value);
		}
		try {
			return JSON.toJSON(value);
		} catch (RuntimeException e) {
			return String.valueOf(value);
		}
	}

	/** A bill or row with its values; referenced objects are shown by reference. */
	public static JSONObject object(DynamicObject obj) {
		JSONObject out = new JSONObject(new LinkedHashMap<>());
		for (Map.Entry<String, Object> e : obj.values().entrySet()) {
			Object v = e.getValue();
			if (v instanceof DynamicObjectCollection) {
				JSONArray rows = new JSONArray();
				for (DynamicObject row : (DynamicObjectCollection) v) {
					rows.add(row.values().containsKey("fbasedataid") ? ref(row.getDynamicObject("fbasedataid")) : object(row));
				}
				out.put(e.getKey(), rows);
			} else if (v instanceof DynamicObject) {
				out.put(e.getKey(), ref((DynamicObject) v));
			} else {
				out.put(e.getKey(), of(v));
			}
		}
		return out;
	}

	static Object ref(DynamicObject obj) {
		if (obj == null) {
			return null;
		}
		JSONObject out = new JSONObject(new LinkedHashMap<>());
		out.put("ref", obj.getDataEntityType().getName());
		out.put("id", obj.getPkValue());
		Object number = obj.values().get("number");
		if (number != null) {
			out.put("number", of(number));
		}
		return out;
	}
}
