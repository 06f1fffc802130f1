// Stand-in for the host platform: opens a form with the scenario's plug-in and data and fires the scenario's events on it, printing after each event the changed model and what the view recorded.
package kd.bos.host.kind;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Json;
import kd.bos.host.Kind;
import kd.bos.host.Recorder;
import kd.bos.host.Scenario;
import kd.bos.host.Store;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormLayout;
import kd.bos.mvc.form.FormView;

/**
 * Scenario: {@code form} (form id; else the data's entity), {@code entity}, {@code data} (an object, or the
 * id of a stored bill), {@code params} (the form's custom parameters), {@code appId} (the app that opens it),
 * {@code showType}, and {@code events}, each {@code {"event": name, ...}}:
 * preOpenForm, afterCreateNewData, afterLoadData, beforeBindData, afterBindData,
 * propertyChanged {field, row, value}, beforeF7Select {field, row}, itemClick {item, operation, toolbar},
 * click {key}, operation {key}, afterDoOperation {key, success, message},
 * closedCallBack {actionId, returnData}, confirmCallBack {callBackId, result}, hyperLinkClick {field, row},
 * entryRowClick {entry, row}, selectRows {entry, rows}, deleteEntryRow {entry, row},
 * customEvent {key, eventName}, initImportData {rows}.
 * A returnData of rows ({id, billno, entryId}) reaches the plug-in as the selected rows of a list.
 */
public class FormKind implements Kind {

	@Override
	public JSONObject run(Scenario sc) throws Exception {
		PageCache.clearAll();
		FormLayout.clear();
		JSONObject json = sc.json();
		AbstractFormPlugin plugin = (AbstractFormPlugin) sc.plugin();
		FormView view = createView(sc, plugin);
		List<AbstractFormPlugin> plugins = new ArrayList<>();
		plugins.add(plugin);
		view.addPlugins(plugins);
		JSONObject out = new JSONObject(new LinkedHashMap<>());
		out.put("form", view.getFormId());
		out.put("pageId", view.getPageId());
		JSONArray steps = new JSONArray();
		JSONArray events = json.getJSONArray("events");
		if (events != null) {
			for (Object o : events) {
				JSONObject ev = o instanceof JSONObject ? (JSONObject) o : new JSONObject().fluentPut("event", o);
				steps.add(step(sc, view, ev));
			}
		}
		out.put("steps", steps);
		out.put("data", Json.object(view.getModel().getDataEntity()));
		return out;
	}

	/** The view of the form with its data, as the host opens it. */
	protected FormView createView(Scenario sc, AbstractFormPlugin plugin) {
		JSONObject json = sc.json();
		String formId = json.getString("form");
		String entity = json.getString("entity");
		if (entity == null) {
			entity = FormLayout.of(formId).getEntity();
		}
		DynamicObject data = null;
		Object d = json.get("data");
		if (d instanceof JSONObject) {
			data = sc.object(entity, (JSONObject) d);
		} else if (d != null) {
			// the form works on a copy of the stored bill: its edits reach the store only when saved
			DynamicObject stored = Store.get(entity, sc.value(d));
			data = stored == null ? null : (DynamicObject) kd.bos.dataentity.utils.OrmUtils.clone(stored, false, false);
		}
		boolean isBill = plugin instanceof AbstractBillPlugIn;
		FormShowParameter p = isBill ? new BillShowParameter() : new FormShowParameter();
		p.setFormId(formId == null ? entity : formId);
		if (isBill && data != null && Store.get(entity, data.getPkValue()) != null) {
			((BillShowParameter) p).setPkId(data.getPkValue());
		}
		p.setStatus(isBill && ((BillShowParameter) p).getPkId() != null ? OperationStatus.EDIT : OperationStatus.ADDNEW);
		if (json.getString("showType") != null) {
			p.getOpenStyle().setShowType(ShowType.valueOf(json.getString("showType")));
		}
		if (json.getString("appId") != null) {
			p.setAppId(json.getString("appId"));
		}
		JSONObject params = json.getJSONObject("params");
		if (params != null) {
			for (String key : params.keySet()) {
				p.setCustomParam(key, sc.value(params.get(key)));
			}
		}
		return isBill ? new BillView(p, data, null) : new FormView(p, data, null);
	}

	/** Fires one event, opens the forms it showed, and reports what changed and what a person saw. */
	protected JSONObject step(Scenario sc, FormView view, JSONObject ev) {
		int seen = Recorder.get("view").size();
		Object before = Json.object(view.getModel().getDataEntity());
		String name = ev.getString("event");
		JSONObject step = new JSONObject(new LinkedHashMap<>());
		step.put("event", name);
		try {
			fire(sc, view, name, ev);
		} catch (KDException e) {
			// the host shows a plug-in's exception to the person and the form stays open
			step.put("error", ServiceKind.error(e));
		}
		view.flush();
		view.pumpProgress();
		Object changed = diff(before, Json.object(view.getModel().getDataEntity()));
		if (changed != null) {
			step.put("model", changed);
		}
		List<Object> all = Recorder.get("view");
		if (all.size() > seen) {
			step.put("view", new ArrayList<>(all.subList(seen, all.size())));
		}
		return step;
	}

	protected void fire(Scenario sc, FormView view, String name, JSONObject ev) {
		int row = ev.containsKey("row") ? ev.getIntValue("row") : -1;
		switch (name) {
			case "preOpenForm":
				view.preOpenForm();
				break;
			case "afterCreateNewData":
				view.afterCreateNewData();
				break;
			case "afterLoadData":
				view.afterLoadData();
				break;
			case "beforeBindData":
				view.beforeBindData();
				break;
			case "afterBindData":
				view.afterBindData();
				break;
			case "propertyChanged":
				if (row >= 0) {
					view.getModel().setValue(ev.getString("field"), sc.value(ev.get("value")), row);
				} else {
					view.getModel().setValue(ev.getString("field"), sc.value(ev.get("value")));
				}
				break;
			case "beforeF7Select":
				view.selectF7(ev.getString("field"), row);
				break;
			case "itemClick":
				view.itemClick(ev.getString("toolbar"), ev.getString("item"), ev.getString("operation"));
				break;
			case "click":
				view.click(ev.getString("key"));
				break;
			case "operation":
				view.invokeOperation(ev.getString("key"));
				break;
			case "afterDoOperation":
				OperationResult r = new OperationResult();
				r.setSuccess(!ev.containsKey("success") || ev.getBooleanValue("success"));
				r.setMessage(ev.getString("message"));
				view.afterDoOperation(new FormOperate(ev.getString("key")), r);
				break;
			case "closedCallBack":
				view.closedCallBack(ev.getString("actionId"), returnData(sc, ev.get("returnData")), null);
				break;
			case "confirmCallBack":
				view.confirmCallBack(ev.getString("callBackId"),
						MessageBoxResult.valueOf(ev.getString("result") == null ? "Yes" : ev.getString("result")));
				break;
			case "hyperLinkClick":
				view.hyperLinkClick(ev.getString("field"), row);
				break;
			case "entryRowClick":
				view.entryRowClick(ev.getString("entry"), row);
				break;
			case "selectRows":
				selectRows(view, ev);
				break;
			case "deleteEntryRow":
				view.getModel().deleteEntryRow(ev.getString("entry"), row);
				break;
			case "customEvent":
				view.customEvent(ev.getString("key"), ev.getString("eventName"));
				break;
			case "initImportData":
				initImportData(sc, view, ev);
				break;
			default:
				throw new IllegalArgumentException("unknown form event " + name);
		}
	}

	private static void selectRows(FormView view, JSONObject ev) {
		String entry = ev.getString("entry") == null ? "billentry" : ev.getString("entry");
		JSONArray rows = ev.getJSONArray("rows");
		int[] idx = new int[rows == null ? 0 : rows.size()];
		for (int i = 0; i < idx.length; i++) {
			idx[i] = rows.getIntValue(i);
		}
		Control c = view.control(entry);
		if (c instanceof EntryGrid) {
			((EntryGrid) c).selectRows(idx, idx.length == 0 ? 0 : idx[0]);
		}
	}

	@SuppressWarnings("unchecked")
	private static void initImportData(Scenario sc, FormView view, JSONObject ev) {
		List<Map<String, Object>> rows = new ArrayList<>();
		Object v = sc.value(ev.get("rows"));
		if (v instanceof List) {
			for (Object r : (List<?>) v) {
				rows.add((Map<String, Object>) r);
			}
		}
		InitImportDataEventArgs args = new InitImportDataEventArgs(rows);
		for (AbstractFormPlugin p : view.getPlugins()) {
			p.initImportData(args);
		}
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("importData", args.getSourceDataList());
		view.add(r);
	}

	/** Rows picked in a list come back as selected rows; anything else as its value. */
	protected static Object returnData(Scenario sc, Object v) {
		if (v instanceof JSONArray && !((JSONArray) v).isEmpty() && ((JSONArray) v).get(0) instanceof JSONObject
				&& ((JSONObject) ((JSONArray) v).get(0)).containsKey("id")) {
			return selectedRows(sc, (JSONArray) v, null);
		}
		return v == null ? null : sc.value(v);
	}

	/** Selected list rows: {id, billno, entryId, entry} objects, or plain ids of bills of the entity. */
	protected static ListSelectedRowCollection selectedRows(Scenario sc, JSONArray rows, String entity) {
		ListSelectedRowCollection out = new ListSelectedRowCollection();
		if (rows == null) {
			return out;
		}
		for (Object o : rows) {
			JSONObject r = o instanceof JSONObject ? (JSONObject) o : new JSONObject().fluentPut("id", o);
			ListSelectedRow row = new ListSelectedRow(id(sc.value(r.get("id"))));
			String billno = r.getString("billno");
			if (billno == null && entity != null) {
				DynamicObject bill = Store.get(entity, row.getPrimaryKeyValue());
				billno = bill == null ? null : bill.getString("billno");
			}
			row.setBillNo(billno);
			if (r.containsKey("entryId")) {
				row.setEntryEntityKey(r.getString("entry") == null ? "billentry" : r.getString("entry"));
				row.setEntryPrimaryKeyValue(id(sc.value(r.get("entryId"))));
			}
			out.add(row);
		}
		return out;
	}

	/** Primary keys are longs, as the host gives them (JSON reads small numbers as int). */
	private static Object id(Object v) {
		return v instanceof Integer ? Long.valueOf(((Integer) v).longValue()) : v;
	}

	/** What changed between two JSON forms of the model: changed header values, changed rows by index. */
	static Object diff(Object before, Object after) {
		if (!(before instanceof JSONObject) || !(after instanceof JSONObject)) {
			return equal(before, after) ? null : after;
		}
		JSONObject a = (JSONObject) before;
		JSONObject b = (JSONObject) after;
		JSONObject out = new JSONObject(new LinkedHashMap<>());
		for (Map.Entry<String, Object> e : b.entrySet()) {
			Object old = a.get(e.getKey());
			if (equal(old, e.getValue())) {
				continue;
			}
			if (e.getValue() instanceof JSONArray && isRows((JSONArray) e.getValue()) && (old == null || old instanceof JSONArray)) {
				out.put(e.getKey(), rowsDiff(old == null ? new JSONArray() : (JSONArray) old, (JSONArray) e.getValue()));
			} else {
				out.put(e.getKey(), e.getValue());
			}
		}
		for (Iterator<String> it = a.keySet().iterator(); it.hasNext();) {
			String key = it.next();
			if (!b.containsKey(key)) {
				out.put(key, null);
			}
		}
		return out.isEmpty() ? null : out;
	}

	private static boolean isRows(JSONArray arr) {
		return arr.isEmpty() || arr.get(0) instanceof JSONObject && !((JSONObject) arr.get(0)).containsKey("ref");
	}

	private static JSONArray rowsDiff(JSONArray before, JSONArray after) {
		JSONArray out = new JSONArray();
		for (int i = 0; i < after.size(); i++) {
			Object d = diff(i < before.size() ? before.get(i) : new JSONObject(), after.get(i));
			if (d instanceof JSONObject) {
				JSONObject row = new JSONObject(new LinkedHashMap<>());
				row.put("_row", i);
				row.putAll((JSONObject) d);
				out.add(row);
			}
		}
		for (int i = after.size(); i < before.size(); i++) {
			JSONObject row = new JSONObject(new LinkedHashMap<>());
			row.put("_row", i);
			row.put("_removed", true);
			out.add(row);
		}
		return out;
	}

	private static boolean equal(Object a, Object b) {
		if (a == null && b instanceof JSONArray && ((JSONArray) b).isEmpty()) {
			return true;
		}
		return a == null ? b == null : b != null && String.valueOf(a).equals(String.valueOf(b));
	}
}
