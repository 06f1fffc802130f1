// Stand-in for the host platform's upgrade runner (runner kind "upgrade"): sets up tables with SQL, runs the upgrade service, prints its result and the tables.
package kd.bos.host.kind;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.LinkedHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Json;
import kd.bos.host.Kind;
import kd.bos.host.Scenario;
import kd.bos.service.upgrade.IUpgradeService;

/**
 * Scenario: plugin, sql (statements), version, lastVersion, dbType, sqlFile (the arguments of
 * beforeExecuteSqlWithResult) or method and args (another public method), tables (names to print).
 */
public class UpgradeKind implements Kind {

	@Override
	public JSONObject run(Scenario sc) throws Exception {
		JSONObject json = sc.json();
		setUpTables(json);
		JSONObject out = new JSONObject(new LinkedHashMap<>());
		if (json.getString("method") != null) {
			out.putAll(new ServiceKind().run(sc));
		} else {
			IUpgradeService service = (IUpgradeService) sc.plugin();
			try {
				out.put("result", Json.of(service.beforeExecuteSqlWithResult(json.getString("version"),
						json.getString("lastVersion"), json.getString("dbType"), json.getString("sqlFile"))));
			} catch (RuntimeException e) {
				out.put("error", ServiceKind.error(e));
			}
		}
		out.put("tables", tables(json));
		return out;
	}

	/** Runs the scenario's "sql" statements (the database is one H2 for all routes). */
	static void setUpTables(JSONObject json) {
		if (json.getJSONArray("sql") != null) {
			for (Object sql : json.getJSONArray("sql")) {
				DB.execute(new DBRoute("scm"), String.valueOf(sql));
			}
		}
	}

	/** The rows of the tables the scenario names in "tables". */
	static JSONObject tables(JSONObject json) {
		JSONObject tables = new JSONObject(new LinkedHashMap<>());
		if (json.getJSONArray("tables") != null) {
			for (Object table : json.getJSONArray("tables")) {
				tables.put(String.valueOf(table), DB.query(new DBRoute("scm"), "select * from " + table, UpgradeKind::rows));
			}
		}
		return tables;
	}

	private static JSONArray rows(ResultSet rs) throws Exception {
		JSONArray rows = new JSONArray();
		ResultSetMetaData meta = rs.getMetaData();
		while (rs.next()) {
			JSONObject row = new JSONObject(new LinkedHashMap<>());
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				row.put(meta.getColumnLabel(i).toLowerCase(), Json.of(rs.getObject(i)));
			}
			rows.add(row);
		}
		return rows;
	}
}
