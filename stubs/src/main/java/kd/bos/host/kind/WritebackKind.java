// Stand-in for the host platform's write-back (runner kind "writeback"): an operation on stored target bills writes back to their linked source bills.
package kd.bos.host.kind;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.host.Json;
import kd.bos.host.Kind;
import kd.bos.host.Scenario;
import kd.bos.host.Store;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Scenario: plugin, opType, source and target (entities), bills (target bill ids), rules ([{source: field, target:
 * field}]: the source row's field grows by the target row's field, or shrinks on unaudit, unsubmit, cancel and
 * delete). Links are the store's botp_link records. Fires beforeReadSourceBill, afterExcessCheck per linked row and,
 * unless a row is in excess, saves the source bills and fires afterSaveSourceBill.
 */
public class WritebackKind implements Kind {

	private static final List<String> REVERSING = Arrays.asList("unaudit", "unsubmit", "cancel", "delete");

	@Override
	public JSONObject run(Scenario sc) throws Exception {
		JSONObject json = sc.json();
		String opType = json.getString("opType");
		String source = json.getString("source");
		String target = json.getString("target");
		JSONArray rules = json.getJSONArray("rules") == null ? new JSONArray() : json.getJSONArray("rules");
		BigDecimal sign = REVERSING.contains(opType) ? BigDecimal.ONE.negate() : BigDecimal.ONE;
		AbstractWriteBackPlugIn plugin = (AbstractWriteBackPlugIn) sc.plugin();
		plugin.setOpType(opType);
		BillEntityType srcType = (BillEntityType) EntityMetadataCache.getDataEntityType(source);
		JSONObject out = new JSONObject(new LinkedHashMap<>());
		try {
			BeforeReadSourceBillEventArgs read = new BeforeReadSourceBillEventArgs(srcType);
			plugin.beforeReadSourceBill(read);
			out.put("fieldKeys", read.getFieldKeys());
			Map<Long, DynamicObject> sources = new LinkedHashMap<>();
			List<String> excess = new ArrayList<>();
			for (DynamicObject bill : sc.bills(target, json.getJSONArray("bills"))) {
				for (DynamicObject link : Store.list(BFTrackerServiceHelper.LINK)) {
					if (!target.equals(link.getString("tentity")) || !source.equals(link.getString("sentity"))
							|| link.getLong("tbillid") != bill.getLong("id")) {
						continue;
					}
					DynamicObject srcBill = sources.get(link.getLong("sbillid"));
					if (srcBill == null && Store.get(source, link.getLong("sbillid")) != null) {
						// a copy: rows in excess leave the stored bill as it was
						srcBill = (DynamicObject) OrmUtils.clone(Store.get(source, link.getLong("sbillid")), false, false);
					}
					DynamicObject srcRow = srcBill == null ? null : row(srcBill, link.getLong("sentryid"));
					DynamicObject tgtRow = row(bill, link.getLong("tentryid"));
					if (srcRow == null || tgtRow == null) {
						continue;
					}
					for (Object o : rules) {
						JSONObject rule = (JSONObject) o;
						String field = rule.getString("source");
						srcRow.set(field, srcRow.getBigDecimal(field)
								.add(tgtRow.getBigDecimal(rule.getString("target")).multiply(sign)));
					}
					AfterExcessCheckEventArgs check = new AfterExcessCheckEventArgs(srcType, srcRow, tgtRow);
					plugin.afterExcessCheck(check);
					if (check.isExcess()) {
						excess.add(check.getMessage());
					}
					sources.put(srcBill.getLong("id"), srcBill);
				}
			}
			out.put("excess", excess);
			if (excess.isEmpty() && !sources.isEmpty()) {
				DynamicObject[] saved = sources.values().toArray(new DynamicObject[0]);
				SaveServiceHelper.save(saved);
				plugin.afterSaveSourceBill(new AfterSaveSourceBillEventArgs(srcType, saved));
			}
			out.put("sources", Json.of(new ArrayList<>(sources.values())));
		} catch (RuntimeException e) {
			out.put("error", ServiceKind.error(e));
		}
		return out;
	}

	/** The row of that id anywhere in the bill's entries and sub-entries. */
	private static DynamicObject row(DynamicObject obj, long id) {
		for (Object v : obj.values().values()) {
			if (v instanceof DynamicObjectCollection) {
				for (DynamicObject r : (DynamicObjectCollection) v) {
					if (r.getLong("id") == id) {
						return r;
					}
					DynamicObject inner = row(r, id);
					if (inner != null) {
						return inner;
					}
				}
			}
		}
		return null;
	}
}
