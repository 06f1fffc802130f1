// Stand-in for the platform's formula engine: parses and evaluates Excel-like formulas with variables and user functions.
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Values;
import kd.bos.formula.excel.UDFunction;

/**
 * Formulas: numbers, 'text' or "text", variables (dotted names such as qty or billentry.qty),
 * + - * / on numbers, comparisons = == <> != < > <= >=, and / or / not (also && || !), parentheses,
 * TRUE / FALSE / NULL, and calls of the given user functions.
 */
public final class FormulaEngine {

	private static final Set<String> WORDS = new LinkedHashSet<>(Arrays.asList("and", "or", "not", "true", "false", "null"));

	private FormulaEngine() {
	}

	/** The variables the formula reads, each once, in the order they first appear. */
	public static String[] extractVariables(String expression) {
		List<String> tokens = tokenize(expression);
		Set<String> vars = new LinkedHashSet<>();
		for (int i = 0; i < tokens.size(); i++) {
			String t = tokens.get(i);
			boolean call = i + 1 < tokens.size() && "(".equals(tokens.get(i + 1));
			if (isName(t) && !call && !WORDS.contains(t.toLowerCase())) {
				vars.add(t);
			}
		}
		return vars.toArray(new String[0]);
	}

	/** The formula's value with the variables' values and the user functions. */
	public static Object execExcelFormula(String expression, Map<String, Object> params, UDFunction[] functions) {
		Parser p = new Parser(tokenize(expression), params, functions == null ? new UDFunction[0] : functions);
		Object v = p.or();
		if (p.pos < p.tokens.size()) {
			throw new IllegalArgumentException("formula: unexpected '" + p.tokens.get(p.pos) + "' in " + expression);
		}
		return v;
	}

	private static boolean isName(String t) {
		char c = t.charAt(0);
		return Character.isLetter(c) || c == '_';
	}

	private static List<String> tokenize(String s) {
		List<String> out = new ArrayList<>();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '\'' || c == '"') {
				int j = s.indexOf(c, i + 1);
				if (j < 0) {
					throw new IllegalArgumentException("formula: unclosed text in " + s);
				}
				out.add(s.substring(i, j + 1));
				i = j + 1;
			} else if (Character.isDigit(c) || (c == '.' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1)))) {
				int j = i;
				while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
					j++;
				}
				out.add(s.substring(i, j));
				i = j;
			} else if (Character.isLetter(c) || c == '_') {
				int j = i;
				while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) {
					j++;
				}
				out.add(s.substring(i, j));
				i = j;
			} else {
				String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
				if (Arrays.asList("<=", ">=", "<>", "!=", "==", "&&", "||").contains(two)) {
					out.add(two);
					i += 2;
				} else {
					out.add(String.valueOf(c));
					i++;
				}
			}
		}
		return out;
	}

	private static final class Parser {

		final List<String> tokens;
		final Map<String, Object> params;
		final UDFunction[] functions;
		int pos;

		Parser(List<String> tokens, Map<String, Object> params, UDFunction[] functions) {
			this.tokens = tokens;
			this.params = params;
			this.functions = functions;
		}

		String peek() {
			return pos < tokens.size() ? tokens.get(pos) : null;
		}

		boolean take(String... options) {
			String t = peek();
			for (String o : options) {
				if (o.equalsIgnoreCase(t)) {
					pos++;
					return true;
				}
			}
			return false;
		}

		void expect(String t) {
			if (!take(t)) {
				throw new IllegalArgumentException("formula: '" + t + "' expected at " + peek());
			}
		}

		Object or() {
			Object v = and();
			while (take("or", "||")) {
				Object r = and();
				v = Values.toBoolean(v) || Values.toBoolean(r);
			}
			return v;
		}

		Object and() {
			Object v = not();
			while (take("and", "&&")) {
				Object r = not();
				v = Values.toBoolean(v) && Values.toBoolean(r);
			}
			return v;
		}

		Object not() {
			if (take("not", "!")) {
				return !Values.toBoolean(not());
			}
			return compare();
		}

		Object compare() {
			Object v = add();
			String op = peek();
			if (op != null && Arrays.asList("=", "==", "<>", "!=", "<", ">", "<=", ">=").contains(op)) {
				pos++;
				Object r = add();
				int c = Values.compare(v, r);
				switch (op) {
				case "=":
				case "==":
					return c == 0;
				case "<>":
				case "!=":
					return c != 0;
				case "<":
					return c < 0;
				case ">":
					return c > 0;
				case "<=":
					return c <= 0;
				default:
					return c >= 0;
				}
			}
			return v;
		}

		Object add() {
			Object v = mul();
			while (true) {
				if (take("+")) {
					Object r = mul();
					v = v instanceof String && r instanceof String ? (String) v + r : num(v).add(num(r));
				} else if (take("-")) {
					v = num(v).subtract(num(mul()));
				} else {
					return v;
				}
			}
		}

		Object mul() {
			Object v = unary();
			while (true) {
				if (take("*")) {
					v = num(v).multiply(num(unary()));
				} else if (take("/")) {
					v = num(v).divide(num(unary()), MathContext.DECIMAL64).stripTrailingZeros();
				} else {
					return v;
				}
			}
		}

		Object unary() {
			if (take("-")) {
				return num(unary()).negate();
			}
			if (take("+")) {
				return num(unary());
			}
			return primary();
		}

		Object primary() {
			String t = peek();
			if (t == null) {
				throw new IllegalArgumentException("formula: unexpected end");
			}
			pos++;
			if ("(".equals(t)) {
				Object v = or();
				expect(")");
				return v;
			}
			if (t.startsWith("'") || t.startsWith("\"")) {
				return t.substring(1, t.length() - 1);
			}
			if (Character.isDigit(t.charAt(0)) || t.charAt(0) == '.') {
				return new BigDecimal(t);
			}
			if (!isName(t)) {
				throw new IllegalArgumentException("formula: unexpected '" + t + "'");
			}
			if ("(".equals(peek())) {
				pos++;
				List<Object> args = new ArrayList<>();
				if (!take(")")) {
					do {
						args.add(or());
					} while (take(","));
					expect(")");
				}
				return call(t, args.toArray());
			}
			if ("true".equalsIgnoreCase(t)) {
				return Boolean.TRUE;
			}
			if ("false".equalsIgnoreCase(t)) {
				return Boolean.FALSE;
			}
			if ("null".equalsIgnoreCase(t)) {
				return null;
			}
			return variable(t);
		}

		/** A variable's value; a dotted name not given as such goes through the references of its first part. */
		Object variable(String name) {
			if (params != null && params.containsKey(name)) {
				return params.get(name);
			}
			String[] path = name.split("\\.");
			if (params != null && path.length > 1 && params.get(path[0]) instanceof DynamicObject) {
				Object v = params.get(path[0]);
				for (int i = 1; i < path.length && v != null; i++) {
					v = v instanceof DynamicObject ? ((DynamicObject) v).get(path[i]) : null;
				}
				return v;
			}
			throw new IllegalArgumentException("formula: no value for variable " + name);
		}

		Object call(String name, Object[] args) {
			for (UDFunction f : functions) {
				if (f != null && f.getName().equalsIgnoreCase(name)) {
					return f.call(args);
				}
			}
			throw new IllegalArgumentException("formula: unknown function " + name);
		}

		static BigDecimal num(Object v) {
			return Values.toBigDecimal(v);
		}
	}
}
