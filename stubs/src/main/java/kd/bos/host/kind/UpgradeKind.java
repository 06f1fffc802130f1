// Runner kind "upgrade": sets up tables with SQL, runs the upgrade service, prints its result and the tables.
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
		DBRoute route = new DBRoute("scm");
		if (json.getJSONArray("sql") != null) {
			for (Object sql : json.getJSONArray("sql")) {
				DB.execute(route, String.valueOf(sql));
			}
		}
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
		JSONObject tables = new JSONObject(new LinkedHashMap<>());
		if (json.getJSONArray("tables") != null) {
			for (Object table : json.getJSONArray("tables")) {
				tables.put(String.valueOf(table), DB.query(route, "select * from " + table, UpgradeKind::rows));
			}
		}
		out.put("tables", tables);
		return out;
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
