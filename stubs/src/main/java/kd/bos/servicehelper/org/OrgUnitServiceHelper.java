// Stand-in for the platform's org service: org functions, org structures and relations between orgs, read from the store.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.org.model.OrgRelationParam;

/**
 * The store holds: bos_org {id, number, name}; bos_org_viewschema {number, isdefault}, an org
 * view such as "15" business units, "01" administrative, "05" inventory, "04" purchase/business,
 * "06" quality, "10" accounting; bos_org_structure {org, view, parent, longnumber, isfreeze}, one
 * row per org in each view it belongs to (having a row is having the view's function); and
 * bos_org_relation {fromorg, fromviewtype, toorg, toviewtype, isdefault}, a relation (delegation)
 * between an org of one view and an org of another.
 */
public class OrgUnitServiceHelper {

	private static final String ACCOUNTING_VIEW = "10";

	/** Whether the org belongs to the view (has its function). */
	public static boolean checkOrgFunction(Long orgId, String viewType) {
		return !structure(orgId, viewType).isEmpty();
	}

	/** The orgs of the view, by id; frozen nodes only when asked for. */
	public static List<Long> getAllOrgByViewNumber(String viewType, boolean withFrozen) {
		Set<Long> ids = new LinkedHashSet<>();
		for (DynamicObject row : Store.query("bos_org_structure", new QFilter("view.number", "=", viewType))) {
			if (withFrozen || !row.getBoolean("isfreeze")) {
				ids.add(row.getLong("org_id"));
			}
		}
		return new ArrayList<>(ids);
	}

	/** The orgs of the to-view that the org (of the from-view; blank: any) relates to. */
	public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId) {
		return getAllToOrg(fromViewType, toViewType, orgId, false);
	}

	/** As above; with includeSelf, the org itself comes first when it belongs to the to-view. */
	public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean includeSelf) {
		Set<Long> ids = new LinkedHashSet<>();
		if (includeSelf && checkOrgFunction(orgId, toViewType)) {
			ids.add(orgId);
		}
		for (DynamicObject rel : relations("fromorg", orgId, fromViewType, toViewType)) {
			ids.add(rel.getLong("toorg_id"));
		}
		return new ArrayList<>(ids);
	}

	/** The orgs of the from-view that relate to the org (of the to-view). */
	public static List<Long> getFromOrgs(String toViewType, Long orgId, String fromViewType) {
		return getFromOrgs(toViewType, orgId, fromViewType, false);
	}

	/** As above; with includeSelf, the org itself comes first when it belongs to the from-view. */
	public static List<Long> getFromOrgs(String toViewType, Long orgId, String fromViewType, boolean includeSelf) {
		Set<Long> ids = new LinkedHashSet<>();
		if (includeSelf && checkOrgFunction(orgId, fromViewType)) {
			ids.add(orgId);
		}
		for (DynamicObject rel : relations("toorg", orgId, fromViewType, toViewType)) {
			ids.add(rel.getLong("fromorg_id"));
		}
		return new ArrayList<>(ids);
	}

	/**
	 * The relation of the org between two views: "orgId" the related orgs' ids, "data" one map per
	 * relation {orgId, isDefault}. Direction "fromorg" returns the from-side orgs of the relations
	 * whose to-side is the org, any other direction the to-side orgs of those whose from-side is it.
	 */
	public static Map<String, Object> getOrgRelation(OrgRelationParam param) {
		boolean fromSide = "fromorg".equals(param.getDirectViewType());
		List<Long> orgIds = new ArrayList<>();
		List<Map<String, Object>> data = new ArrayList<>();
		for (DynamicObject rel : relations(fromSide ? "toorg" : "fromorg", param.getOrgId(), param.getFromViewType(),
				param.getToViewType())) {
			long id = rel.getLong(fromSide ? "fromorg_id" : "toorg_id");
			orgIds.add(id);
			Map<String, Object> row = new HashMap<>();
			row.put("orgId", id);
			row.put("isDefault", rel.getBoolean("isdefault"));
			data.add(row);
		}
		Map<String, Object> out = new HashMap<>();
		out.put("orgId", orgIds);
		out.put("data", data);
		return out;
	}

	/**
	 * The org's company: the nearest org, from the org itself up its parents in the default org
	 * structure, that belongs to the accounting view; {id, number, name}, or null when there is none.
	 * The two flags do not change the answer here.
	 */
	public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean includeSelf, Boolean checkAccounting) {
		Set<Long> seen = new LinkedHashSet<>();
		Long cur = orgId;
		while (cur != null && cur != 0L && seen.add(cur)) {
			if (checkOrgFunction(cur, ACCOUNTING_VIEW)) {
				DynamicObject org = Store.get("bos_org", cur);
				Map<String, Object> out = new LinkedHashMap<>();
				out.put("id", cur);
				out.put("number", org == null ? null : org.getString("number"));
				out.put("name", org == null ? null : org.getString("name"));
				return out;
			}
			cur = parentInDefaultView(cur);
		}
		return null;
	}

	/** The departments of the orgs: their children in the administrative view (all descendants with includeSub). */
	public static List<Long> getAdminOrgRelation(List<Long> orgIds, boolean includeSub) {
		Set<Long> out = new LinkedHashSet<>();
		List<Long> level = new ArrayList<>(orgIds);
		while (!level.isEmpty()) {
			List<Long> next = new ArrayList<>();
			for (DynamicObject row : Store.query("bos_org_structure", new QFilter("view.number", "=", "01"),
					new QFilter("parent", "in", level))) {
				if (out.add(row.getLong("org_id"))) {
					next.add(row.getLong("org_id"));
				}
			}
			level = includeSub ? next : new ArrayList<Long>();
		}
		return new ArrayList<>(out);
	}

	private static List<DynamicObject> structure(Long orgId, String viewType) {
		return Store.query("bos_org_structure", new QFilter("org", "=", orgId), new QFilter("view.number", "=", viewType));
	}

	private static Long parentInDefaultView(Long orgId) {
		for (DynamicObject row : Store.query("bos_org_structure", new QFilter("org", "=", orgId),
				new QFilter("view.isdefault", "=", Boolean.TRUE))) {
			return row.getLong("parent_id");
		}
		return null;
	}

	/** The relations whose given side ("fromorg" / "toorg") is the org, between the views (blank view: any). */
	private static List<DynamicObject> relations(String side, Long orgId, String fromViewType, String toViewType) {
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter(side, "=", orgId));
		if (fromViewType != null && !fromViewType.isEmpty()) {
			filters.add(new QFilter("fromviewtype", "=", fromViewType));
		}
		if (toViewType != null && !toViewType.isEmpty()) {
			filters.add(new QFilter("toviewtype", "=", toViewType));
		}
		return Store.query("bos_org_relation", filters.toArray(new QFilter[0]));
	}
}
