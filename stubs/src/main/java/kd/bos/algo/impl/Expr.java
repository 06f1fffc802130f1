// Stand-in for the platform's data set expressions: comparisons, and/or/not, in, is null, literals and fields.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public final class Expr {

	private interface Node {
		Object eval(MemRow r);
	}

	private static final List<String> KEYWORDS = Arrays.asList("and", "or", "not", "in", "is", "null", "true", "false");
	private static final String[] OPS = {"<=", ">=", "<>", "!=", "==", "=", "<", ">"};

	private final String text;
	private final List<String[]> toks = new ArrayList<>(); // {kind: i(dent) n(umber) s(tring) o(perator), text}
	private int p;
	private final Node root;

	private Expr(String text) {
		this.text = text;
		tokenize();
		root = or();
		if (p < toks.size()) {
			throw error();
		}
	}

	public static Expr parse(String text) {
		return new Expr(text);
	}

	public Object eval(MemRow row) {
		return root.eval(row);
	}

	private void tokenize() {
		String s = text;
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int j = i + 1;
			if (Character.isWhitespace(c)) {
				i = j;
				continue;
			}
			if (c == '\'' || c == '"') {
				StringBuilder b = new StringBuilder();
				while (j < s.length()) {
					char d = s.charAt(j++);
					if (d != c) {
						b.append(d);
					} else if (j < s.length() && s.charAt(j) == c) {
						b.append(c);
						j++;
					} else {
						break;
					}
				}
				toks.add(new String[] {"s", b.toString()});
			} else if (Character.isDigit(c) || c == '-' && j < s.length() && Character.isDigit(s.charAt(j)) && !afterValue()) {
				while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
					j++;
				}
				toks.add(new String[] {"n", s.substring(i, j)});
			} else if (Character.isLetter(c) || c == '_') {
				while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) {
					j++;
				}
				toks.add(new String[] {"i", s.substring(i, j)});
			} else {
				String two = s.substring(i, Math.min(i + 2, s.length()));
				if (Arrays.asList("<=", ">=", "<>", "!=", "==", "&&", "||").contains(two)) {
					j = i + 2;
				}
				toks.add(new String[] {"o", s.substring(i, j)});
			}
			i = j;
		}
	}

	private boolean afterValue() {
		if (toks.isEmpty()) {
			return false;
		}
		String[] t = toks.get(toks.size() - 1);
		return "o".equals(t[0]) ? ")".equals(t[1]) : !("i".equals(t[0]) && KEYWORDS.contains(t[1].toLowerCase()));
	}

	private boolean accept(String kind, String s) {
		if (p < toks.size() && toks.get(p)[0].equals(kind) && toks.get(p)[1].equalsIgnoreCase(s)) {
			p++;
			return true;
		}
		return false;
	}

	private void expect(String kind, String s) {
		if (!accept(kind, s)) {
			throw error();
		}
	}

	private IllegalArgumentException error() {
		return new IllegalArgumentException("Cannot read expression at token " + p + ": " + text);
	}

	private Node or() {
		Node l = and();
		while (accept("i", "or") || accept("o", "||")) {
			Node a = l;
			Node b = and();
			l = r -> Boolean.TRUE.equals(a.eval(r)) || Boolean.TRUE.equals(b.eval(r));
		}
		return l;
	}

	private Node and() {
		Node l = not();
		while (accept("i", "and") || accept("o", "&&")) {
			Node a = l;
			Node b = not();
			l = r -> Boolean.TRUE.equals(a.eval(r)) && Boolean.TRUE.equals(b.eval(r));
		}
		return l;
	}

	private Node not() {
		if (accept("i", "not") || accept("o", "!")) {
			Node a = not();
			return r -> !Boolean.TRUE.equals(a.eval(r));
		}
		return compare();
	}

	private Node compare() {
		Node a = primary();
		if (accept("i", "is")) {
			boolean neg = accept("i", "not");
			expect("i", "null");
			return r -> (a.eval(r) == null) != neg;
		}
		boolean neg = accept("i", "not");
		if (accept("i", "in")) {
			expect("o", "(");
			List<Node> list = new ArrayList<>();
			do {
				list.add(primary());
			} while (accept("o", ","));
			expect("o", ")");
			return r -> {
				Object v = a.eval(r);
				if (v == null) {
					return false;
				}
				for (Node n : list) {
					Object w = n.eval(r);
					if (w != null && cmp(v, w) == 0) {
						return !neg;
					}
				}
				return neg;
			};
		}
		if (neg) {
			throw error();
		}
		for (String op : OPS) {
			if (accept("o", op)) {
				Node b = primary();
				return r -> test(op, a.eval(r), b.eval(r));
			}
		}
		return a;
	}

	private Node primary() {
		if (p >= toks.size()) {
			throw error();
		}
		String[] t = toks.get(p++);
		if ("o".equals(t[0])) {
			if (!"(".equals(t[1])) {
				throw error();
			}
			Node n = or();
			expect("o", ")");
			return n;
		}
		if ("s".equals(t[0])) {
			String v = t[1];
			return r -> v;
		}
		if ("n".equals(t[0])) {
			BigDecimal v = new BigDecimal(t[1]);
			return r -> v;
		}
		String name = t[1];
		switch (name.toLowerCase()) {
			case "null":
				return r -> null;
			case "true":
				return r -> Boolean.TRUE;
			case "false":
				return r -> Boolean.FALSE;
			default:
				return r -> r.get(name);
		}
	}

	private static boolean test(String op, Object a, Object b) {
		if (a == null || b == null) {
			return false;
		}
		int c = cmp(a, b);
		switch (op) {
			case "<=":
				return c <= 0;
			case ">=":
				return c >= 0;
			case "<":
				return c < 0;
			case ">":
				return c > 0;
			case "<>":
			case "!=":
				return c != 0;
			default:
				return c == 0;
		}
	}

	/** Numbers (and flags) by value when both sides read as numbers, dates by time, else as text. */
	private static int cmp(Object a, Object b) {
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).compareTo((Date) b);
		}
		if (a instanceof Number || b instanceof Number || a instanceof Boolean || b instanceof Boolean) {
			try {
				BigDecimal x = MemRow.toBigDecimal(a);
				BigDecimal y = MemRow.toBigDecimal(b);
				if (x != null && y != null) {
					return x.compareTo(y);
				}
			} catch (NumberFormatException e) {
				// not both numbers: compared as text below
			}
		}
		return a.toString().compareTo(b.toString());
	}
}
