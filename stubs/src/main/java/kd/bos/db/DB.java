// Stand-in for the platform's database access: runs the code's SQL on one in-memory H2 database for all routes.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.impl.MemDataSet;

public final class DB {

	// Unquoted names and result columns in lower case, as the code writes them; VALUE may be a column alias.
	private static final String URL = "jdbc:h2:mem:im;MODE=MSSQLServer;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE;NON_KEYWORDS=VALUE";
	private static final Pattern TOP_SKIP = Pattern.compile("(?i)^(\\s*select\\s+)top\\s+(\\d+)\\s*,\\s*(\\d+)\\s+");
	private static final Pattern USER_TABLES = Pattern.compile("(?i)\\bKSQL_USERTABLES\\b");

	private static Connection conn;
	private static long seq;

	private DB() {
	}

	public static synchronized DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
		return queryDataSet(algoKey, route, sql, new Object[0]);
	}

	public static synchronized DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
		return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
	}

	public static synchronized DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
		return query(route, sql, params, rs -> {
			int n = rs.getMetaData().getColumnCount();
			String[] fields = new String[n];
			for (int i = 0; i < n; i++) {
				fields[i] = rs.getMetaData().getColumnLabel(i + 1);
			}
			List<Object[]> rows = new ArrayList<>();
			while (rs.next()) {
				Object[] row = new Object[n];
				for (int i = 0; i < n; i++) {
					row[i] = rs.getObject(i + 1);
				}
				rows.add(row);
			}
			return new MemDataSet(fields, rows);
		});
	}

	public static synchronized <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
		return query(route, sql, new Object[0], handler);
	}

	public static synchronized <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
			return handler.handle(rs);
		} catch (Exception e) {
			throw fail(sql, e);
		}
	}

	public static synchronized int execute(DBRoute route, String sql) {
		return execute(route, sql, new Object[0]);
	}

	public static synchronized int execute(DBRoute route, String sql, Object[] params) {
		try (PreparedStatement ps = prepare(sql, params)) {
			ps.execute();
			return Math.max(ps.getUpdateCount(), 0);
		} catch (SQLException e) {
			throw fail(sql, e);
		}
	}

	public static synchronized int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
		try (PreparedStatement ps = connection().prepareStatement(translate(sql))) {
			for (Object[] row : params) {
				bind(ps, row);
				ps.addBatch();
			}
			return ps.executeBatch();
		} catch (SQLException e) {
			throw fail(sql, e);
		}
	}

	/** A new id from one counter for all tables (restarts at each reset). */
	public static synchronized long genLongId(String table) {
		return ++seq;
	}

	public static synchronized String genStringId(String table) {
		return String.valueOf(genLongId(table));
	}

	/** Host extra: drops every table, view and sequence, and restarts the id counter (between scenarios). */
	public static synchronized void reset() {
		try (Statement st = connection().createStatement()) {
			st.execute("DROP ALL OBJECTS");
		} catch (SQLException e) {
			throw fail("DROP ALL OBJECTS", e);
		}
		seq = 0;
	}

	/**
	 * The platform's SQL dialect in H2 terms: "select top n,m ..." (n rows after the first m) becomes
	 * OFFSET m ROWS FETCH NEXT n ROWS ONLY; KSQL_USERTABLES (KSQL_TABNAME) lists the tables.
	 * "top n", "?" parameters and the rest are H2's own in this mode.
	 */
	static String translate(String sql) {
		String s = sql;
		Matcher m = TOP_SKIP.matcher(s);
		if (m.find()) {
			s = m.group(1) + s.substring(m.end()) + " OFFSET " + m.group(3) + " ROWS FETCH NEXT " + m.group(2) + " ROWS ONLY";
		}
		return USER_TABLES.matcher(s).replaceAll("(SELECT LOWER(TABLE_NAME) KSQL_TABNAME FROM INFORMATION_SCHEMA.TABLES"
				+ " WHERE TABLE_SCHEMA = SCHEMA()) KSQL_USERTABLES");
	}

	private static Connection connection() throws SQLException {
		if (conn == null || conn.isClosed()) {
			conn = DriverManager.getConnection(URL);
		}
		return conn;
	}

	private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
		PreparedStatement ps = connection().prepareStatement(translate(sql));
		bind(ps, params);
		return ps;
	}

	private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		for (int i = 0; params != null && i < params.length; i++) {
			Object v = params[i];
			if (v instanceof Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)) {
				v = new Timestamp(((Date) v).getTime());
			}
			ps.setObject(i + 1, v);
		}
	}

	private static RuntimeException fail(String sql, Exception e) {
		return e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e.getMessage() + " [SQL: " + sql + "]", e);
	}
}
