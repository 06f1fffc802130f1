// Stand-in for the host platform's import (runner kind "import"): hands the imported bills to an import plug-in's save and prints its log, the bills as the plug-in left them and the save's result.
// Scenario: plugin (import plug-in class), entity, rows (each {start, data}: the bill's first row in the file and its data), option (import options, e.g. importtype),
// refs (field key to the entity its values are looked up in).
package kd.bos.host.kind;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.host.Json;
import kd.bos.host.Kind;
import kd.bos.host.Scenario;

public class ImportKind implements Kind {

	@Override
	public JSONObject run(Scenario sc) throws Exception {
		JSONObject json = sc.json();
		String entity = json.getString("entity");
		BatchImportPlugin plugin = (BatchImportPlugin) sc.plugin();
		Map<String, Object> option = new HashMap<>();
		if (json.getJSONObject("option") != null) {
			option.putAll(json.getJSONObject("option"));
		}
		Map<String, String> refs = new HashMap<>();
		if (json.getJSONObject("refs") != null) {
			for (String key : json.getJSONObject("refs").keySet()) {
				refs.put(key, json.getJSONObject("refs").getString(key));
			}
		}
		ImportContext ctx = new ImportContext(entity, option, refs);
		JSONObject out = new JSONObject(new LinkedHashMap<>());
		plugin.setContext(ctx);
		List<ImportBillData> rows = new ArrayList<>();
		JSONArray src = json.getJSONArray("rows");
		for (int i = 0; src != null && i < src.size(); i++) {
			JSONObject r = src.getJSONObject(i);
			rows.add(new ImportBillData(r.getJSONObject("data"), r.getIntValue("start")));
		}
		ImportLogger logger = new ImportLogger();
		Method save = BatchImportPlugin.class.getDeclaredMethod("save", List.class, ImportLogger.class);
		save.setAccessible(true);
		try {
			ApiResult result = (ApiResult) save.invoke(plugin, rows, logger);
			out.put("result", result == null ? null : result(result));
		} catch (InvocationTargetException e) {
			if (!(e.getCause() instanceof KDBizException)) {
				throw e;
			}
			out.put("error", e.getCause().getMessage());
		}
		out.put("log", Json.of(logger.getLogs()));
		out.put("failed", logger.getFailed());
		JSONArray left = new JSONArray();
		for (ImportBillData row : rows) {
			left.add(row.getData());
		}
		out.put("rows", left);
		return out;
	}

	private static JSONObject result(ApiResult result) {
		JSONObject r = new JSONObject(new LinkedHashMap<>());
		r.put("success", result.getSuccess());
		r.put("message", result.getMessage());
		r.put("data", Json.of(result.getData()));
		return r;
	}
}
