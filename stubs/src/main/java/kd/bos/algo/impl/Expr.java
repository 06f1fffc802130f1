// Stand-in for the platform's data set expressions: a field equal to a literal, as the code filters ("entryid = 5").
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Expr {

	private static final Pattern EQUALS = Pattern.compile("\\s*([\\w.]+)\\s*=\\s*(?:'([^']*)'|(\\S+))\\s*");

	private final String field;
	private final String key;

	private Expr(String field, String key) {
		this.field = field;
		this.key = key;
	}

	/** {@code field = literal}: a number (compared by value) or quoted text. */
	public static Expr parse(String text) {
		Matcher m = EQUALS.matcher(text);
		if (!m.matches()) {
			throw new IllegalArgumentException("Cannot read expression: " + text);
		}
		return new Expr(m.group(1), m.group(2) != null ? m.group(2) : MemRow.key(new BigDecimal(m.group(3))));
	}

	public boolean test(MemRow row) {
		return key.equals(MemRow.key(row.get(field)));
	}
}
