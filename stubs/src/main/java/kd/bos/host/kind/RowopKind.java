// Stand-in for the host's entry row operation (runner kind "rowop"): an entry row operation (such as split row) on a bill's view: the host copies the source row into the new rows just below it, then the plug-in shares out the quantities.
// Scenario: plugin (entry row operation plug-in class), entity, bill (object or id of a stored bill), entry (entry key), row (source row index), count (new rows).
package kd.bos.host.kind;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.scmc.operation.entryrowop.model.EntryRowOpArgs;
import kd.bos.ext.scmc.plugin.operation.IEntryRowOpFormPlugin;
import kd.bos.host.Json;
import kd.bos.host.Kind;
import kd.bos.host.Scenario;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

public class RowopKind implements Kind {

	@Override
	public JSONObject run(Scenario sc) throws Exception {
		JSONObject json = sc.json();
		String entity = json.getString("entity");
		Object b = json.get("bill");
		DynamicObject bill = b instanceof JSONObject ? sc.object(entity, (JSONObject) b) : Store.load(entity, sc.value(b));
		BillShowParameter p = new BillShowParameter();
		p.setFormId(entity);
		FormView view = new FormView(p, bill, null);
		String entryKey = json.getString("entry");
		int src = json.getIntValue("row");
		int count = json.containsKey("count") ? json.getIntValue("count") : 1;
		DynamicObjectCollection rows = view.getModel().getEntryEntity(entryKey);
		DynamicObject source = rows.get(src);
		List<Integer> newRows = new ArrayList<>();
		for (int i = 1; i <= count; i++) {
			DynamicObject copy = rows.addNew();
			rows.remove(rows.size() - 1);
			for (Map.Entry<String, Object> e : source.values().entrySet()) {
				if (!"id".equals(e.getKey()) && !"seq".equals(e.getKey()) && !(e.getValue() instanceof DynamicObjectCollection)) {
					copy.set(e.getKey(), e.getValue());
				}
			}
			rows.add(src + i, copy);
			newRows.add(src + i);
		}
		for (int i = 0; i < rows.size(); i++) {
			rows.get(i).set("seq", i + 1);
		}
		((IEntryRowOpFormPlugin) sc.plugin()).calQtyTypeFields(new EntryRowOpArgs(view, entryKey, src, newRows));
		JSONObject out = new JSONObject(new LinkedHashMap<>());
		out.put("newRows", newRows);
		JSONArray printed = new JSONArray();
		for (DynamicObject row : rows) {
			printed.add(Json.object(row));
		}
		out.put("rows", printed);
		return out;
	}
}
