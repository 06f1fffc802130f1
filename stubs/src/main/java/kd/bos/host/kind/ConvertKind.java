// Stand-in for the host platform's push (runner kind "convert"): a push of stored source bills through a conversion plug-in.
package kd.bos.host.kind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Json;
import kd.bos.host.Kind;
import kd.bos.host.Scenario;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/**
 * Scenario: plugin, source, target (entities), rule (as ConvertRuleElement.of reads it; the plug-in runs after the
 * rule's own), rows ([{id, entry, entryId}], entry rows to push) or bills (ids, whole bills), option (variables).
 * Prints the push outcome and the target bills made (unsaved).
 */
public class ConvertKind implements Kind {

	@Override
	public JSONObject run(Scenario sc) throws Exception {
		JSONObject json = sc.json();
		String source = json.getString("source");
		String target = json.getString("target");
		PushArgs args = new PushArgs();
		args.setSourceEntityNumber(source);
		args.setTargetEntityNumber(target);
		List<ListSelectedRow> rows = new ArrayList<>();
		if (json.getJSONArray("rows") != null) {
			for (Object o : json.getJSONArray("rows")) {
				JSONObject r = (JSONObject) o;
				ListSelectedRow row = new ListSelectedRow(r.getLong("id"));
				row.setEntryEntityKey(r.getString("entry"));
				row.setEntryPrimaryKeyValue(r.getLong("entryId"));
				rows.add(row);
			}
		}
		if (json.getJSONArray("bills") != null) {
			for (Object id : json.getJSONArray("bills")) {
				rows.add(new ListSelectedRow(((Number) id).longValue()));
			}
		}
		args.setSelectedRows(rows);
		JSONObject ruleJson = json.getJSONObject("rule");
		ConvertRuleElement rule = ruleJson == null ? new ConvertRuleElement(null, source, target)
				: ConvertRuleElement.of(ruleJson, null, source, target);
		args.setRuleId(rule.getId());
		OperateOption option = OperateOption.create();
		if (json.getJSONObject("option") != null) {
			json.getJSONObject("option").forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
		}
		AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) sc.plugin();
		JSONObject out = new JSONObject(new LinkedHashMap<>());
		try {
			ConvertOperationResult result = ConvertServiceHelper.push(args, rule, option, Collections.singletonList(plugin));
			out.put("success", result.isSuccess());
			out.put("message", result.getMessage());
			JSONArray reports = new JSONArray();
			for (SourceBillReport report : result.getBillReports()) {
				JSONObject r = new JSONObject(new LinkedHashMap<>());
				r.put("billId", report.getBillId());
				r.put("failMessage", report.getFailMessage());
				reports.add(r);
			}
			out.put("reports", reports);
			out.put("targets", Json.of(result.getTargets()));
		} catch (RuntimeException e) {
			out.put("error", ServiceKind.error(e));
		}
		return out;
	}
}
