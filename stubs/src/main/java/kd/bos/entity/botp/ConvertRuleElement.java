// Stand-in for the host platform's conversion rule: entities, entry pairing, field mappings and plug-ins.
package kd.bos.entity.botp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Json;

/**
 * A rule ships with the code that names it, as botp/&lt;ruleId&gt;.json in its module's resources; a rule that is not
 * shipped copies same-named fields between entries of the same key, with no plug-ins.
 */
public class ConvertRuleElement {

	private final String id;
	private final String sourceEntityNumber;
	private final String targetEntityNumber;
	private final Map<String, String> entryMap = new LinkedHashMap<>();
	private final FieldMapPolicy fieldMapPolicy = new FieldMapPolicy();
	private final List<String> plugins = new ArrayList<>();

	public ConvertRuleElement(String id, String sourceEntityNumber, String targetEntityNumber) {
		this.id = id;
		this.sourceEntityNumber = sourceEntityNumber;
		this.targetEntityNumber = targetEntityNumber;
	}

	/**
	 * A rule from JSON: {id, source, target, entries: {sourceEntry: targetEntry}, fieldMaps: [{target, and one of
	 * source | formula | constant | byCondition}], plugins: [class names]}.
	 */
	public static ConvertRuleElement of(JSONObject json, String ruleId, String source, String target) {
		ConvertRuleElement rule = new ConvertRuleElement(json.getString("id") == null ? ruleId : json.getString("id"),
				json.getString("source") == null ? source : json.getString("source"),
				json.getString("target") == null ? target : json.getString("target"));
		JSONObject entries = json.getJSONObject("entries");
		if (entries != null) {
			entries.forEach((k, v) -> rule.entryMap.put(k, String.valueOf(v)));
		}
		if (json.getJSONArray("fieldMaps") != null) {
			for (Object o : json.getJSONArray("fieldMaps")) {
				JSONObject m = (JSONObject) o;
				FieldConvertType type = m.containsKey("formula") ? FieldConvertType.Formula
						: m.containsKey("constant") ? FieldConvertType.CONSTANT
								: m.containsKey("byCondition") ? FieldConvertType.ByCondition : FieldConvertType.SourceField;
				rule.fieldMapPolicy.getFieldMaps().add(new FieldMapItem(m.getString("target"), type, m.getString("source"),
						m.containsKey("formula") ? new CRFormula(m.getString("formula")) : null,
						m.containsKey("constant") ? new CRFormula(m.getString("constant")) : null,
						m.containsKey("byCondition") ? new CRValByConditions() : null));
			}
		}
		if (json.getJSONArray("plugins") != null) {
			for (Object p : json.getJSONArray("plugins")) {
				rule.plugins.add(String.valueOf(p));
			}
		}
		return rule;
	}

	/** The rule shipped under this id, else the plain same-named-fields rule. */
	public static ConvertRuleElement find(String ruleId, String source, String target) {
		if (ruleId != null) {
			try {
				String text = Json.resource("botp/" + ruleId + ".json");
				if (text != null) {
					return of(JSON.parseObject(text), ruleId, source, target);
				}
			} catch (IOException e) {
				throw new IllegalStateException("cannot read rule " + ruleId, e);
			}
		}
		return new ConvertRuleElement(ruleId, source, target);
	}

	public String getId() {
		return id;
	}

	public String getSourceEntityNumber() {
		return sourceEntityNumber;
	}

	public String getTargetEntityNumber() {
		return targetEntityNumber;
	}

	public FieldMapPolicy getFieldMapPolicy() {
		return fieldMapPolicy;
	}

	/** The target entry that rows of the source entry go to: as the rule pairs them, else the same key. */
	public String getTargetEntryKey(String sourceEntryKey) {
		String key = entryMap.get(sourceEntryKey);
		return key == null ? sourceEntryKey : key;
	}

	/** Host: the plug-in classes the rule runs. */
	public List<String> getPlugins() {
		return plugins;
	}
}
