// Stand-in for the host platform's bill-flow tracker: reads back the links that pushes recorded, stored with their target bills.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.host.Store;

/**
 * Links are stored as entity "botp_link": sentity, sbillid, sentryid to tentity, tbillid, tentryid. Downstream, a
 * link counts only once its target bill has been saved.
 */
public final class BFTrackerServiceHelper {

	public static final String LINK = "botp_link";

	private BFTrackerServiceHelper() {
	}

	/** Host: records that a target row was made from a source row; the link is stored when the target bill is saved. */
	public static void addLink(String sEntity, Object sBillId, Object sEntryId, String tEntity, Object tBillId,
			Object tEntryId) {
		DynamicObject link = new DynamicObject(LINK);
		link.set("sentity", sEntity);
		link.set("sbillid", sBillId);
		link.set("sentryid", sEntryId);
		link.set("tentity", tEntity);
		link.set("tbillid", tBillId);
		link.set("tentryid", tEntryId);
		Store.putWith(tEntity, tBillId, link);
	}

	/** The direct source bills of the given bills, by source entity. */
	public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] billIds) {
		Set<Long> ids = set(billIds);
		Map<String, HashSet<Long>> out = new LinkedHashMap<>();
		for (DynamicObject link : Store.list(LINK)) {
			if (entity.equals(link.getString("tentity")) && ids.contains(link.getLong("tbillid"))) {
				out.computeIfAbsent(link.getString("sentity"), k -> new HashSet<>()).add(link.getLong("sbillid"));
			}
		}
		return out;
	}

	/** Per bill that has sources: its node; source nodes hold their own sources unless only direct ones are asked. */
	public static Map<Long, BFRowLinkUpNode> loadBillLinkUpNodes(String entity, Long[] billIds, boolean onlyDirect) {
		List<DynamicObject> links = Store.list(LINK);
		Map<Long, BFRowLinkUpNode> out = new LinkedHashMap<>();
		for (Long billId : set(billIds)) {
			BFRowLinkUpNode root = new BFRowLinkUpNode(new BFRowId(TableDefine.tableIdOf(entity), billId, 0L));
			addSources(root, links, entity, billId, null, onlyDirect, new HashSet<>());
			if (!root.getSNodes().isEmpty()) {
				out.put(billId, root);
			}
		}
		return out;
	}

	private static void addSources(BFRowLinkUpNode node, List<DynamicObject> links, String entity, long billId,
			Long entryId, boolean onlyDirect, Set<BFRowId> seen) {
		for (DynamicObject link : links) {
			if (entity.equals(link.getString("tentity")) && link.getLong("tbillid") == billId
					&& (entryId == null || link.getLong("tentryid") == entryId)) {
				String sEntity = link.getString("sentity");
				BFRowId sId = new BFRowId(TableDefine.tableIdOf(sEntity), link.getLong("sbillid"), link.getLong("sentryid"));
				if (node.getSNodes().containsKey(sId)) {
					continue;
				}
				BFRowLinkUpNode sNode = new BFRowLinkUpNode(sId);
				node.getSNodes().put(sId, sNode);
				if (!onlyDirect && seen.add(sId)) {
					addSources(sNode, links, sEntity, sId.getBillId(), sId.getEntryId(), false, seen);
				}
			}
		}
	}

	/** Per bill that has saved targets: a node for the bill whose target nodes hold their own targets. */
	public static List<BFRowLinkDownNode> loadLinkDownNodes(String entity, Long[] billIds, OperateOption option) {
		List<DynamicObject> links = Store.list(LINK);
		List<BFRowLinkDownNode> out = new ArrayList<>();
		for (Long billId : set(billIds)) {
			BFRowLinkDownNode root = new BFRowLinkDownNode(new BFRowId(TableDefine.tableIdOf(entity), billId, 0L));
			addTargets(root, links, entity, billId, null, new HashSet<>());
			if (!root.getTNodes().isEmpty()) {
				out.add(root);
			}
		}
		return out;
	}

	private static void addTargets(BFRowLinkDownNode node, List<DynamicObject> links, String entity, long billId,
			Long entryId, Set<BFRowId> seen) {
		for (DynamicObject link : links) {
			String tEntity = link.getString("tentity");
			if (entity.equals(link.getString("sentity")) && link.getLong("sbillid") == billId
					&& (entryId == null || link.getLong("sentryid") == entryId)
					&& Store.get(tEntity, link.getLong("tbillid")) != null) {
				BFRowId tId = new BFRowId(TableDefine.tableIdOf(tEntity), link.getLong("tbillid"), link.getLong("tentryid"));
				if (node.getTNodes().containsKey(tId)) {
					continue;
				}
				BFRowLinkDownNode tNode = new BFRowLinkDownNode(tId);
				node.getTNodes().put(tId, tNode);
				if (seen.add(tId)) {
					addTargets(tNode, links, tEntity, tId.getBillId(), tId.getEntryId(), seen);
				}
			}
		}
	}

	private static Set<Long> set(Long[] ids) {
		Set<Long> out = new java.util.LinkedHashSet<>();
		if (ids != null) {
			for (Long id : ids) {
				if (id != null) {
					out.add(id);
				}
			}
		}
		return out;
	}
}
