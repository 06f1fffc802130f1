// Stand-in for a caller of a service (runner kind "service"): calls one method of the named class with the scenario's arguments and prints the return.
package kd.bos.host.kind;

import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Json;
import kd.bos.host.Kind;
import kd.bos.host.Scenario;

/**
 * Scenario: plugin (class), method, args (JSON values; {"ref": entity, "id": n} or {"entity": e, ...} for objects;
 * {"set": [...]} for a set inside a map or list).
 */
public class ServiceKind implements Kind {

	@Override
	public JSONObject run(Scenario sc) throws Exception {
		JSONObject json = sc.json();
		Class<?> cls = Class.forName(json.getString("plugin"));
		JSONArray args = json.getJSONArray("args") == null ? new JSONArray() : json.getJSONArray("args");
		Method m = (Method) find(cls.getMethods(), json.getString("method"), args.size());
		Object target = Modifier.isStatic(m.getModifiers()) ? null : sc.plugin();
		JSONObject out = new JSONObject(new LinkedHashMap<>());
		try {
			Object ret = m.invoke(target, args(sc, m, args));
			if (m.getReturnType() != void.class) {
				out.put("result", Json.of(ret));
			}
		} catch (InvocationTargetException e) {
			out.put("error", error(e.getCause()));
		}
		return out;
	}

	/** The public method of that name taking that many arguments. */
	public static Executable find(Executable[] candidates, String name, int count) {
		for (Executable c : candidates) {
			if (c.getName().equals(name) && c.getParameterCount() == count) {
				return c;
			}
		}
		throw new IllegalArgumentException("no method " + name + " with " + count + " arguments");
	}

	/** The JSON arguments as the parameter types of the method or constructor ask. */
	public static Object[] args(Scenario sc, Executable m, JSONArray args) {
		Type[] types = m.getGenericParameterTypes();
		Object[] out = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			out[i] = convert(sc, args.get(i), types[i]);
		}
		return out;
	}

	/** A JSON value as the given type: stored or inline objects in a collection, or fastjson's conversion. */
	public static Object convert(Scenario sc, Object value, Type type) {
		Class<?> raw = TypeUtils.getClass(type);
		if (value == null) {
			return raw.isPrimitive() ? TypeUtils.cast(0, raw, ParserConfig.getGlobalInstance()) : null;
		}
		if (Collection.class.isAssignableFrom(raw) && type instanceof ParameterizedType
				&& ((ParameterizedType) type).getActualTypeArguments()[0] == DynamicObject.class) {
			Collection<DynamicObject> list = Set.class.isAssignableFrom(raw) ? new LinkedHashSet<>() : new ArrayList<>();
			for (Object o : (JSONArray) value) {
				list.add(object(sc, o));
			}
			return list;
		}
		if (open(type)) {
			Object plain = plain(sc, value);
			return plain instanceof List && Set.class.isAssignableFrom(raw) ? new LinkedHashSet<>((List<?>) plain) : plain;
		}
		return TypeUtils.cast(value, type, ParserConfig.getGlobalInstance());
	}

	/** {"ref": entity, "id": n} is a stored object, {"entity": e, ...values} a new one. */
	private static DynamicObject object(Scenario sc, Object value) {
		JSONObject o = (JSONObject) value;
		if (o.containsKey("ref")) {
			return (DynamicObject) sc.value(o);
		}
		JSONObject fields = new JSONObject(new LinkedHashMap<>(o));
		String entity = (String) fields.remove("entity");
		return sc.object(entity, fields);
	}

	/** Whether the type leaves element types open (Object, wildcards, raw containers), so values keep their JSON shape. */
	private static boolean open(Type type) {
		if (type == Object.class || type instanceof WildcardType || type instanceof TypeVariable) {
			return true;
		}
		if (type == Map.class || type == List.class || type == Set.class || type == Collection.class) {
			return true;
		}
		if (type instanceof ParameterizedType) {
			for (Type t : ((ParameterizedType) type).getActualTypeArguments()) {
				if (open(t)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Maps and lists with whole numbers as Long, references resolved and dates as dates; {"set": [...]} is a set. */
	private static Object plain(Scenario sc, Object v) {
		if (v instanceof JSONObject && ((JSONObject) v).size() == 1 && ((JSONObject) v).get("set") instanceof JSONArray) {
			return new LinkedHashSet<>((List<?>) plain(sc, ((JSONObject) v).get("set")));
		}
		if (v instanceof JSONObject && !((JSONObject) v).containsKey("ref")) {
			Map<String, Object> map = new LinkedHashMap<>();
			((JSONObject) v).forEach((k, x) -> map.put(k, plain(sc, x)));
			return map;
		}
		if (v instanceof JSONArray) {
			List<Object> list = new ArrayList<>();
			for (Object x : (JSONArray) v) {
				list.add(plain(sc, x));
			}
			return list;
		}
		if (v instanceof Integer || v instanceof Short || v instanceof BigInteger) {
			return ((Number) v).longValue();
		}
		return sc.value(v);
	}

	/** An exception the called code threw, as printed. */
	public static JSONObject error(Throwable e) {
		JSONObject out = new JSONObject(new LinkedHashMap<>());
		out.put("type", e.getClass().getSimpleName());
		out.put("message", e.getMessage());
		return out;
	}
}
