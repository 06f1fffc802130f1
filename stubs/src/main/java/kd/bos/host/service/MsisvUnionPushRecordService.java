// Stand-in for the supply-chain collaboration's union push records: which related rows pushed which target rows.
package kd.bos.host.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Values;
import kd.bos.host.Store;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/** The records are the push links in the store (botp_link): related rows of relEntity pushed to target rows of tgtEntity. */
public class MsisvUnionPushRecordService {

	/**
	 * Every link {relentryid, tgtentryid} of the related rows that pushed any of the given target
	 * rows, including their links to other target rows.
	 */
	public List<Map<String, Object>> queryAllRelationUnionPushRecord(String tgtEntity, List<?> tgtEntryIds, String relEntity) {
		Set<Long> targets = new HashSet<>();
		for (Object id : tgtEntryIds) {
			targets.add(Values.toLong(id));
		}
		List<DynamicObject> links = new ArrayList<>();
		Set<Long> related = new HashSet<>();
		for (DynamicObject link : Store.list(BFTrackerServiceHelper.LINK)) {
			if (relEntity.equals(link.getString("sentity")) && tgtEntity.equals(link.getString("tentity"))) {
				links.add(link);
				if (targets.contains(link.getLong("tentryid"))) {
					related.add(link.getLong("sentryid"));
				}
			}
		}
		List<Map<String, Object>> out = new ArrayList<>();
		for (DynamicObject link : links) {
			if (related.contains(link.getLong("sentryid"))) {
				Map<String, Object> row = new LinkedHashMap<>();
				row.put("relentryid", link.getLong("sentryid"));
				row.put("tgtentryid", link.getLong("tentryid"));
				out.add(row);
			}
		}
		return out;
	}
}
