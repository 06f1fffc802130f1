// Stand-in for the platform's SQL builder: SQL text with its ? parameters, and IN lists.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SqlBuilder {

	private final StringBuilder sql = new StringBuilder();
	private final List<Object> params = new ArrayList<>();

	public SqlBuilder append(String text, Object... values) {
		sql.append(text);
		params.addAll(Arrays.asList(values));
		return this;
	}

	/** " field IN (?, ?)", or a condition that never holds for no values. */
	public SqlBuilder appendIn(String field, Object[] values) {
		if (values.length == 0) {
			sql.append(" 1 = 0");
			return this;
		}
		sql.append(' ').append(field).append(" IN (");
		for (int i = 0; i < values.length; i++) {
			sql.append(i == 0 ? "?" : ", ?");
			params.add(values[i]);
		}
		sql.append(')');
		return this;
	}

	/** Host extra: the SQL text. */
	public String getSql() {
		return sql.toString();
	}

	/** Host extra: the parameters in order. */
	public Object[] getParams() {
		return params.toArray();
	}
}
