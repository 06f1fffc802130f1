// Stand-in for the host's form metadata: a form's fields with their types, its entries and its controls, its entity's operations and entry tables, read from forms/<formId>.json beside the code that uses it.
package kd.bos.mvc.form;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Json;

/**
 * The plainest layout: <pre>
 * { "entity": "im_x", "plugins": ["a.b.Plugin"],
 *   "fields": { "org": "bos_org", "qty": "decimal", "note": "text", "orgs": "mulbasedata:bos_org" },
 *   "entries": { "billentry": { "material": "bd_material", "qty": "decimal" } },
 *   "controls": { "billentry": "EntryGrid", "toolbarap": "Toolbar", "progressbar": "ProgressBar" },
 *   "defaults": { "querynum": 1000 },
 *   "operations": ["save", "submit"],
 *   "subentries": { "afterentity": "billentry" },
 *   "tables": { "billentry": "t_im_xentry", "afterentity": "t_im_xsubentry" } }
 * </pre> A field type is text, integer, long, decimal, boolean, date, combo, or the entity a reference
 * field points to ("mulbasedata:" for a multi-select one). A sub-entry is listed in "entries" and names
 * its entry in "subentries"; "tables" names each entry's table.
 */
public class FormLayout {

	private static final Map<String, FormLayout> CACHE = new HashMap<>();

	private final String formId;
	private final String entity;
	private final List<String> plugins = new ArrayList<>();
	private final Map<String, String> fields = new LinkedHashMap<>();
	private final Map<String, Map<String, String>> entries = new LinkedHashMap<>();
	private final Map<String, String> controls = new LinkedHashMap<>();
	private final Map<String, Object> defaults = new LinkedHashMap<>();
	private final List<String> operations = new ArrayList<>();
	private final Map<String, String> subentries = new LinkedHashMap<>();
	private final Map<String, String> tables = new LinkedHashMap<>();

	private FormLayout(String formId, JSONObject json) {
		this.formId = formId;
		JSONObject j = json == null ? new JSONObject() : json;
		this.entity = j.getString("entity") == null ? formId : j.getString("entity");
		JSONArray p = j.getJSONArray("plugins");
		if (p != null) {
			for (Object o : p) {
				plugins.add(String.valueOf(o));
			}
		}
		putAll(fields, j.getJSONObject("fields"));
		JSONObject e = j.getJSONObject("entries");
		if (e != null) {
			for (String key : e.keySet()) {
				Map<String, String> f = new LinkedHashMap<>();
				putAll(f, e.getJSONObject(key));
				entries.put(key, f);
			}
		}
		putAll(controls, j.getJSONObject("controls"));
		if (j.getJSONObject("defaults") != null) {
			defaults.putAll(j.getJSONObject("defaults"));
		}
		JSONArray ops = j.getJSONArray("operations");
		if (ops != null) {
			for (Object o : ops) {
				operations.add(String.valueOf(o));
			}
		}
		putAll(subentries, j.getJSONObject("subentries"));
		putAll(tables, j.getJSONObject("tables"));
	}

	private static void putAll(Map<String, String> to, JSONObject from) {
		if (from != null) {
			for (String key : from.keySet()) {
				to.put(key, from.getString(key));
			}
		}
	}

	/** The layout of a form, or an empty one when no layout ships for it. */
	public static synchronized FormLayout of(String formId) {
		FormLayout layout = CACHE.get(formId);
		if (layout == null) {
			layout = new FormLayout(formId, read(formId));
			CACHE.put(formId, layout);
		}
		return layout;
	}

	/** Host: forgets the layouts read (a new run). */
	public static synchronized void clear() {
		CACHE.clear();
	}

	private static JSONObject read(String formId) {
		if (formId == null) {
			return null;
		}
		try {
			String text = Json.resource("forms/" + formId + ".json");
			return text == null ? null : JSON.parseObject(text);
		} catch (IOException e) {
			throw new IllegalStateException("cannot read layout of " + formId, e);
		}
	}

	public String getFormId() {
		return formId;
	}

	public String getEntity() {
		return entity;
	}

	/** The header fields' default values of a new object of the form. */
	public Map<String, Object> getDefaults() {
		return defaults;
	}

	public List<String> getPlugins() {
		return plugins;
	}

	/** The header fields with their declared types. */
	public Map<String, String> getFields() {
		return fields;
	}

	public Map<String, Map<String, String>> getEntries() {
		return entries;
	}

	/** The operation keys of the form's entity. */
	public List<String> getOperations() {
		return operations;
	}

	/** Sub-entry key to the key of the entry that holds it. */
	public Map<String, String> getSubEntries() {
		return subentries;
	}

	/** Entry key to the entry's table. */
	public Map<String, String> getTables() {
		return tables;
	}

	/** The entry that holds a field, or null for a header field (or an unknown one). */
	public String entryOf(String field) {
		for (Map.Entry<String, Map<String, String>> e : entries.entrySet()) {
			if (e.getValue().containsKey(field)) {
				return e.getKey();
			}
		}
		return null;
	}

	/** The declared type of a header or entry field, or null. */
	public String typeOf(String field) {
		String type = fields.get(field);
		if (type == null) {
			String entry = entryOf(field);
			type = entry == null ? null : entries.get(entry).get(field);
		}
		return type;
	}

	/** The declared control type of a key: a control, an entry grid, or the editor of a field. */
	public String controlOf(String key) {
		String type = controls.get(key);
		if (type != null) {
			return type;
		}
		if (entries.containsKey(key)) {
			return "EntryGrid";
		}
		String ft = typeOf(key);
		if (ft == null) {
			return null;
		}
		if (ft.startsWith("mulbasedata:")) {
			return "MulBasedataEdit";
		}
		if ("text".equals(ft)) {
			return "TextEdit";
		}
		return isReference(ft) ? "BasedataEdit" : "FieldEdit";
	}

	/** The entity a reference field points to, or null for other fields. */
	public String refEntityOf(String field) {
		String type = typeOf(field);
		if (type == null) {
			return null;
		}
		if (type.startsWith("mulbasedata:")) {
			return type.substring("mulbasedata:".length());
		}
		return isReference(type) ? type : null;
	}

	public boolean isMulti(String field) {
		String type = typeOf(field);
		return type != null && type.startsWith("mulbasedata:");
	}

	/** Whether a declared field type names the entity of a reference field. */
	public static boolean isReference(String type) {
		switch (type) {
			case "text":
			case "combo":
			case "integer":
			case "long":
			case "decimal":
			case "boolean":
			case "date":
				return false;
			default:
				return true;
		}
	}
}
