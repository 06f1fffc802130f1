// Stand-in for the platform's data set row: one array of values under a row layout, with the read conversions.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class MemRow implements Row {

	private final RowMeta meta;
	private final Object[] values;

	public MemRow(RowMeta meta, Object[] values) {
		this.meta = meta;
		this.values = values;
	}

	public RowMeta meta() {
		return meta;
	}

	public Object[] values() {
		return values;
	}

	@Override
	public Object get(String field) {
		return values[meta.getFieldIndex(field)];
	}

	@Override
	public String getString(String field) {
		Object v = get(field);
		if (v == null) {
			return null;
		}
		if (v instanceof Date && !(v instanceof java.sql.Date)) {
			// a date or time column read as text, as the database gives it
			return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
		}
		return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
	}

	@Override
	public Long getLong(String field) {
		BigDecimal v = toBigDecimal(get(field));
		return v == null ? null : v.longValue();
	}

	@Override
	public Integer getInteger(String field) {
		BigDecimal v = toBigDecimal(get(field));
		return v == null ? null : v.intValue();
	}

	@Override
	public BigDecimal getBigDecimal(String field) {
		return toBigDecimal(get(field));
	}

	/** A null reads false: flags are kept as booleans, numbers (0/1) or text ("0"/"1", "true"). */
	@Override
	public Boolean getBoolean(String field) {
		Object v = get(field);
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return toBigDecimal(v).signum() != 0;
		}
		String s = v == null ? "" : v.toString().trim();
		return "1".equals(s) || "true".equalsIgnoreCase(s);
	}

	@Override
	public Date getDate(String field) {
		return toDate(get(field));
	}

	public static Date toDate(Object v) {
		if (v == null || v instanceof Date) {
			return (Date) v;
		}
		if (v instanceof LocalDateTime) {
			return Timestamp.valueOf((LocalDateTime) v);
		}
		if (v instanceof LocalDate) {
			return java.sql.Date.valueOf((LocalDate) v);
		}
		if (v instanceof OffsetDateTime) {
			return Date.from(((OffsetDateTime) v).toInstant());
		}
		if (v instanceof Number) {
			return new Date(((Number) v).longValue());
		}
		String s = v.toString().trim();
		return s.length() <= 10 ? java.sql.Date.valueOf(s) : Timestamp.valueOf(s);
	}

	public static BigDecimal toBigDecimal(Object v) {
		if (v == null || v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
			return BigDecimal.valueOf(((Number) v).longValue());
		}
		if (v instanceof BigInteger) {
			return new BigDecimal((BigInteger) v);
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		if (v instanceof Date) {
			return BigDecimal.valueOf(((Date) v).getTime());
		}
		String s = v.toString().trim();
		return s.isEmpty() ? null : new BigDecimal(s);
	}

	/** The value as a key for joins and groups: numbers by value (5 = 5L = 5.00), null stays null. */
	public static String key(Object v) {
		if (v instanceof Number) {
			return toBigDecimal(v).stripTrailingZeros().toPlainString();
		}
		if (v instanceof Date) {
			return String.valueOf(((Date) v).getTime());
		}
		return v == null ? null : v.toString();
	}
}
