// Stand-in for the host platform: a scenario file read by the runner, and its JSON-to-data conversion.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.Values;

public class Scenario {

	private static final Pattern LANG = Pattern.compile("[a-z]{2}_[A-Z]{2}");
	private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}(:\\d{2})?)?");

	private final JSONObject json;
	private final List<Object[]> pendingRefs = new ArrayList<>();

	public Scenario(JSONObject json) {
		this.json = json;
	}

	public JSONObject json() {
		return json;
	}

	/** A new instance of the class the scenario names in {@code plugin}. */
	public Object plugin() throws ReflectiveOperationException {
		return Class.forName(json.getString("plugin")).getDeclaredConstructor().newInstance();
	}

	/** Bills given inline (objects) or by id of a stored bill (numbers). */
	public List<DynamicObject> bills(String entity, JSONArray arr) {
		List<DynamicObject> bills = new ArrayList<>();
		if (arr != null) {
			for (Object o : arr) {
				bills.add(o instanceof JSONObject ? object(entity, (JSONObject) o) : Store.load(entity, toLong(o)));
			}
		}
		return bills;
	}

	public DynamicObject object(String entity, JSONObject src) {
		DynamicObject obj = new DynamicObject(entity);
		fill(obj, src);
		resolveRefs();
		return obj;
	}

	/** A JSON argument as Java data: references become stored objects, arrays lists, dates dates. */
	public Object value(Object v) {
		if (v instanceof JSONObject) {
			JSONObject o = (JSONObject) v;
			if (o.containsKey("ref")) {
				return refObject(o);
			}
			Map<String, Object> map = new java.util.LinkedHashMap<>();
			o.forEach((k, x) -> map.put(k, value(x)));
			return map;
		}
		if (v instanceof JSONArray) {
			List<Object> list = new ArrayList<>();
			for (Object x : (JSONArray) v) {
				list.add(value(x));
			}
			return list;
		}
		return scalar(v);
	}

	void fillStore() {
		JSONObject store = json.getJSONObject("store");
		if (store == null) {
			return;
		}
		for (String entity : store.keySet()) {
			for (Object o : store.getJSONArray(entity)) {
				DynamicObject obj = new DynamicObject(entity);
				fill(obj, (JSONObject) o);
				Store.put(obj);
			}
		}
		resolveRefs();
	}

	private void fill(DynamicObject obj, JSONObject src) {
		for (Map.Entry<String, Object> e : src.entrySet()) {
			String key = e.getKey();
			Object v = e.getValue();
			if (v instanceof JSONArray && !((JSONArray) v).isEmpty() && ((JSONArray) v).get(0) instanceof JSONObject) {
				DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
				for (Object r : (JSONArray) v) {
					JSONObject rj = (JSONObject) r;
					DynamicObject row = rows.addNew();
					if (rj.containsKey("ref")) {
						pendingRefs.add(new Object[] {row, "fbasedataid", rj});
					} else {
						fill(row, rj);
					}
				}
			} else if (v instanceof JSONObject && ((JSONObject) v).containsKey("ref")) {
				pendingRefs.add(new Object[] {obj, key, v});
			} else if (v instanceof JSONObject && isLocaleText((JSONObject) v)) {
				LocaleString text = new LocaleString();
				((JSONObject) v).forEach((lang, t) -> text.put(lang, t == null ? null : t.toString()));
				obj.set(key, text);
			} else if (v instanceof JSONObject) {
				DynamicObject inner = new DynamicObject(key);
				fill(inner, (JSONObject) v);
				obj.set(key, inner);
			} else {
				obj.set(key, "id".equals(key) || key.endsWith("_id") || key.endsWith("id") && v instanceof Number ? toLong(v) : value(v));
			}
		}
	}

	/** A text in several languages: an object whose keys are all languages, such as zh_CN. */
	private static boolean isLocaleText(JSONObject o) {
		for (String k : o.keySet()) {
			if (!LANG.matcher(k).matches()) {
				return false;
			}
		}
		return !o.isEmpty();
	}

	private void resolveRefs() {
		for (Object[] p : pendingRefs) {
			DynamicObject target = refObject((JSONObject) p[2]);
			((DynamicObject) p[0]).set((String) p[1], target);
			((DynamicObject) p[0]).set(p[1] + "_id", target.getPkValue());
		}
		pendingRefs.clear();
	}

	private static DynamicObject refObject(JSONObject ref) {
		String entity = ref.getString("ref");
		Object id = toLong(ref.get("id"));
		DynamicObject target = Store.get(entity, id);
		if (target == null && entity.indexOf('.') > 0) {
			// "bill.entry": a row of a stored bill's entry
			for (DynamicObject bill : Store.list(entity.substring(0, entity.indexOf('.')))) {
				for (DynamicObject row : bill.getDynamicObjectCollection(entity.substring(entity.indexOf('.') + 1))) {
					if (target == null && Values.idKey(row.getPkValue()).equals(Values.idKey(id))) {
						target = row;
					}
				}
			}
		}
		if (target == null) {
			target = new DynamicObject(entity);
			target.set("id", id);
		}
		return target;
	}

	private static Object scalar(Object v) {
		if (v instanceof String && DATE.matcher((String) v).matches()) {
			String s = (String) v;
			try {
				return new SimpleDateFormat(s.length() == 10 ? "yyyy-MM-dd" : s.length() == 16 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd HH:mm:ss").parse(s);
			} catch (ParseException e) {
				return s;
			}
		}
		return v;
	}

	static Object toLong(Object v) {
		if (v instanceof Number && !(v instanceof BigDecimal && ((BigDecimal) v).scale() > 0)) {
			return ((Number) v).longValue();
		}
		if (v instanceof String && ((String) v).matches("-?\\d+")) {
			return Long.valueOf((String) v);
		}
		return v;
	}

	Date date(String key) {
		Object v = scalar(json.getJSONObject("context") == null ? null : json.getJSONObject("context").get(key));
		return v instanceof Date ? (Date) v : null;
	}
}
