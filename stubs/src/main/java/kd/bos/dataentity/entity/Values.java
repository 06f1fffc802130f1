// Stand-in for the host platform's value conversion: reads a stored value as the type asked for.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Host: conversions shared by DynamicObject, filters and query rows. */
public final class Values {

	private Values() {
	}

	public static BigDecimal toBigDecimal(Object v) {
		if (v instanceof DynamicObject) {
			v = ((DynamicObject) v).getPkValue();
		}
		if (v == null) {
			return BigDecimal.ZERO;
		}
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		if (v instanceof Double || v instanceof Float) {
			return BigDecimal.valueOf(((Number) v).doubleValue());
		}
		if (v instanceof Number) {
			return BigDecimal.valueOf(((Number) v).longValue());
		}
		String s = v.toString().trim();
		return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
	}

	public static long toLong(Object v) {
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		return toBigDecimal(v).longValue();
	}

	public static boolean toBoolean(Object v) {
		if (v == null) {
			return false;
		}
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).doubleValue() != 0;
		}
		String s = v.toString().trim();
		return "1".equals(s) || "true".equalsIgnoreCase(s);
	}

	public static String toStr(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).toPlainString();
		}
		if (v instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
		}
		return v.toString();
	}

	public static Date toDate(Object v) {
		if (v == null || v instanceof Date) {
			return (Date) v;
		}
		if (v instanceof Number) {
			return new Date(((Number) v).longValue());
		}
		String s = v.toString().trim();
		if (s.isEmpty()) {
			return null;
		}
		try {
			return new SimpleDateFormat(s.length() <= 10 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").parse(s);
		} catch (ParseException e) {
			throw new IllegalArgumentException("not a date: " + s);
		}
	}

	/** A key for ids: whole numbers as Long, anything else as given. */
	public static Object idKey(Object id) {
		if (id instanceof DynamicObject) {
			id = ((DynamicObject) id).getPkValue();
		}
		if (id instanceof Number && !(id instanceof BigDecimal && ((BigDecimal) id).stripTrailingZeros().scale() > 0)
				&& !(id instanceof Double || id instanceof Float)) {
			return ((Number) id).longValue();
		}
		if (id instanceof String && ((String) id).matches("-?\\d{1,18}")) {
			return Long.valueOf((String) id);
		}
		return id;
	}

	/** True when {@code id} stands for "no id yet": null, 0 or blank. */
	public static boolean isEmptyId(Object id) {
		return id == null || (id instanceof Number && ((Number) id).longValue() == 0 && !(id instanceof BigDecimal && ((BigDecimal) id).signum() != 0))
				|| id.toString().trim().isEmpty() || "0".equals(id.toString().trim());
	}

	/**
	 * Compares two values as the database would: numbers by value, booleans as 1/0, dates by time,
	 * references by their id, the rest as text. A null side reads as the other side's empty value.
	 */
	public static int compare(Object a, Object b) {
		if (a instanceof DynamicObject) {
			a = ((DynamicObject) a).getPkValue();
		}
		if (b instanceof DynamicObject) {
			b = ((DynamicObject) b).getPkValue();
		}
		if ((a == null) != (b == null) && emptyLike(a == null ? b : a)) {
			return 0;
		}
		if (a instanceof Date || b instanceof Date) {
			Date x = toDate(a);
			Date y = toDate(b);
			if (x == null || y == null) {
				return x == null ? (y == null ? 0 : -1) : 1;
			}
			return x.compareTo(y);
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return Boolean.compare(toBoolean(a), toBoolean(b));
		}
		if ((a instanceof Number || b instanceof Number) && numeric(a) && numeric(b)) {
			return toBigDecimal(a).compareTo(toBigDecimal(b));
		}
		String x = a == null ? "" : toStr(a);
		String y = b == null ? "" : toStr(b);
		return x.trim().compareTo(y.trim());
	}

	/** An unset value equals what the database holds for an unset field: blank, 0 or false. */
	private static boolean emptyLike(Object v) {
		if (v instanceof Boolean) {
			return !(Boolean) v;
		}
		if (v instanceof Number) {
			return toBigDecimal(v).signum() == 0;
		}
		String s = v.toString().trim();
		return s.isEmpty() || "0".equals(s);
	}

	private static boolean numeric(Object v) {
		return v == null || v instanceof Number || v.toString().trim().isEmpty()
				|| v.toString().trim().matches("-?\\d+(\\.\\d+)?");
	}
}
