// Stand-in for the host platform: opens a list of an entity's bills with the scenario's plug-in and selected rows and fires the scenario's events on it, printing after each event what the view recorded.
package kd.bos.host.kind;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Recorder;
import kd.bos.host.Scenario;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/**
 * Scenario: {@code entity} (the listed bills), {@code form} (the list's form id, bos_list by default),
 * {@code formName}, {@code params}, {@code selected} (rows: ids, or {id, billno, entryId, entry}) and
 * {@code events}: those of a form (operation, afterDoOperation, itemClick,
 * closedCallBack, confirmCallBack, preOpenForm...) and setFilter, filterContainerInit, select {rows}.
 */
public class ListKind extends FormKind {

	@Override
	protected FormView createView(Scenario sc, AbstractFormPlugin plugin) {
		JSONObject json = sc.json();
		ListShowParameter p = new ListShowParameter();
		p.setFormId(json.getString("form") == null ? "bos_list" : json.getString("form"));
		p.setBillFormId(json.getString("entity"));
		if (json.getString("formName") != null) {
			p.setFormName(json.getString("formName"));
		}
		JSONObject params = json.getJSONObject("params");
		if (params != null) {
			for (String key : params.keySet()) {
				p.setCustomParam(key, sc.value(params.get(key)));
			}
		}
		ListView view = new ListView(p, null);
		view.setSelectedRows(selectedRows(sc, json.getJSONArray("selected"), json.getString("entity")));
		return view;
	}

	@Override
	protected void fire(Scenario sc, FormView view, String name, JSONObject ev) {
		switch (name) {
			case "setFilter":
				setFilter(view);
				break;
			case "filterContainerInit":
				filterContainerInit(view);
				break;
			case "select":
				((ListView) view).setSelectedRows(selectedRows(sc, ev.getJSONArray("rows"), ((ListView) view).getBillFormId()));
				break;
			default:
				super.fire(sc, view, name, ev);
		}
	}

	private static void setFilter(FormView view) {
		SetFilterEvent e = new SetFilterEvent(view);
		for (AbstractFormPlugin p : view.getPlugins()) {
			if (p instanceof AbstractListPlugin) {
				((AbstractListPlugin) p).setFilter(e);
			}
		}
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("setFilter", view.getFormId());
		r.put("filters", strings(e.getQFilters()));
		r.put("coreFilters", strings(e.getBasedataCoreQFilters()));
		Recorder.add("view", r);
	}

	private static void filterContainerInit(FormView view) {
		FilterContainerInitArgs args = new FilterContainerInitArgs(view);
		for (AbstractFormPlugin p : view.getPlugins()) {
			if (p instanceof AbstractListPlugin) {
				((AbstractListPlugin) p).filterContainerInit(args);
			}
		}
		for (FilterColumn c : args.getFilterColumns().values()) {
			Map<String, Object> r = new LinkedHashMap<>();
			r.put("filterColumn", c.getFieldName());
			r.put("defaultValues", c.getDefaultValues());
			Recorder.add("view", r);
		}
	}

	private static List<String> strings(List<QFilter> filters) {
		List<String> out = new ArrayList<>();
		for (QFilter f : filters) {
			out.add(String.valueOf(f));
		}
		return out;
	}
}
