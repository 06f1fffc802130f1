// Stand-in for the host platform's query filter: property, operator, value, and/or nesting; evaluated on objects.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.Values;
import kd.bos.host.Store;

/**
 * Filters in this stub are evaluated in memory: test walks each object's dotted property paths
 * through values and compares what it finds with the operator. The platform's QFilter is instead
 * turned into a query condition that the database evaluates.
 */
public class QFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String property;
	private final String cp;
	private final Object value;
	/** Nested filters with "and" / "or", applied left to right. */
	private final List<Object[]> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp == null ? "=" : cp.trim().toLowerCase().replaceAll("\\s+", " ");
		this.value = value;
	}

	public String getProperty() {
		return property;
	}

	public String getCP() {
		return cp;
	}

	public Object getValue() {
		return value;
	}

	public QFilter and(QFilter other) {
		if (other != null) {
			nests.add(new Object[] {"and", other});
		}
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter other) {
		if (other != null) {
			nests.add(new Object[] {"or", other});
		}
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	public QFilter[] toArray() {
		return new QFilter[] {this};
	}

	/** Host: the property paths of this filter and of its nested filters. */
	public List<String> properties() {
		List<String> out = new ArrayList<>();
		out.add(property);
		for (Object[] n : nests) {
			out.addAll(((QFilter) n[1]).properties());
		}
		return out;
	}

	/** Host: whether the object passes this filter with its nested filters. */
	public boolean test(DynamicObject obj) {
		boolean ok = testSelf(obj);
		for (Object[] n : nests) {
			boolean next = ((QFilter) n[1]).test(obj);
			ok = "and".equals(n[0]) ? ok && next : ok || next;
		}
		return ok;
	}

	private boolean testSelf(DynamicObject obj) {
		List<Object> found = new ArrayList<>();
		values(obj, property.trim().split("\\."), 0, found);
		if (found.isEmpty()) {
			found.add(null);
		}
		for (Object v : found) {
			if (match(v)) {
				return true;
			}
		}
		return false;
	}

	/** Host: the values a dotted path reaches from an object (see below). */
	public static List<Object> valuesAt(Object obj, String path) {
		List<Object> out = new ArrayList<>();
		values(obj, path.trim().split("\\."), 0, out);
		return out;
	}

	/**
	 * The values a dotted path reaches: through references (a stored object when the held one lacks the
	 * field) and through entries (every row). A path may start with the object's own entity name.
	 */
	static void values(Object cur, String[] path, int i, List<Object> out) {
		if (i == path.length) {
			out.add(cur);
			return;
		}
		if (cur instanceof DynamicObjectCollection) {
			for (DynamicObject row : (DynamicObjectCollection) cur) {
				values(row, path, i, out);
			}
			return;
		}
		if (!(cur instanceof DynamicObject)) {
			if (cur != null && i == path.length - 1 && "id".equals(path[i])) {
				out.add(cur);
			}
			return;
		}
		DynamicObject obj = (DynamicObject) cur;
		String key = path[i];
		if (i == 0 && path.length > 1 && key.equals(obj.getDataEntityType().getName()) && !obj.containsProperty(key)) {
			values(obj, path, 1, out);
			return;
		}
		if ("id".equals(key) && i == path.length - 1) {
			out.add(obj.getPkValue());
			return;
		}
		if (!obj.values().containsKey(key) && !key.endsWith("_id") && !obj.containsProperty(key)) {
			DynamicObject stored = Store.get(obj.getDataEntityType().getName(), obj.getPkValue());
			if (stored != null && stored != obj) {
				obj = stored;
			}
		}
		values(obj.get(key), path, i + 1, out);
	}

	private boolean match(Object v) {
		switch (cp) {
		case "=":
			return Values.compare(v, value) == 0;
		case "!=":
		case "<>":
			return Values.compare(v, value) != 0;
		case ">":
			return v != null && Values.compare(v, value) > 0;
		case ">=":
			return v != null && Values.compare(v, value) >= 0;
		case "<":
			return v != null && Values.compare(v, value) < 0;
		case "<=":
			return v != null && Values.compare(v, value) <= 0;
		case "in":
			return in(v);
		case "not in":
			return !in(v);
		case "like":
			return like(v);
		case "not like":
			return !like(v);
		case "is null":
			return isNull(v);
		case "is not null":
			return !isNull(v);
		default:
			throw new UnsupportedOperationException("filter operator " + cp);
		}
	}

	private static boolean isNull(Object v) {
		return v == null || (v instanceof DynamicObject && Values.isEmptyId(((DynamicObject) v).getPkValue()));
	}

	private boolean in(Object v) {
		for (Object x : items(value)) {
			if (Values.compare(v, x) == 0) {
				return true;
			}
		}
		return false;
	}

	private static List<Object> items(Object value) {
		List<Object> list = new ArrayList<>();
		if (value instanceof Collection) {
			list.addAll((Collection<?>) value);
		} else if (value != null && value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				list.add(Array.get(value, i));
			}
		} else if (value instanceof String && ((String) value).contains(",")) {
			for (String s : ((String) value).split(",")) {
				list.add(s.trim());
			}
		} else {
			list.add(value);
		}
		return list;
	}

	private boolean like(Object v) {
		String s = v == null ? "" : Values.toStr(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
		StringBuilder re = new StringBuilder();
		for (char c : String.valueOf(value).toCharArray()) {
			re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(s).matches();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(property + " " + cp + " " + (value != null && value.getClass().isArray() ? items(value) : value));
		for (Object[] n : nests) {
			sb.insert(0, "(").append(") ").append(n[0]).append(" (").append(n[1]).append(")");
		}
		return sb.toString();
	}
}
