// Stand-in for cost accounting's close service: current period start and close dates of cost accounts, read from the store.
package kd.bos.host.service;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Values;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Cost accounts are stored as cal_costaccount {calorg, number, name, startdate (start of the
 * current period), closedate (last closed day), isfinishinit}. An owner's cost accounts are those
 * of its accounting org (calorg = owner).
 */
public class CalCloseService {

	/**
	 * Per owner with a cost account: "startDate" {owner: [start date, account number, name]} (the
	 * latest), "closeDate" {owner: [close date, number, name]} (the latest), "hasInit" {owner:
	 * [number, name]} when an account has finished its initialization.
	 */
	public Map<String, Map<Long, Object[]>> getOwnerCloseDate(Collection<?> ownerIds) {
		Map<Long, Object[]> start = new HashMap<>();
		Map<Long, Object[]> close = new HashMap<>();
		Map<Long, Object[]> init = new HashMap<>();
		for (Object o : ownerIds) {
			long owner = Values.toLong(o);
			for (DynamicObject acc : accounts(owner)) {
				later(start, owner, acc.getDate("startdate"), acc);
				later(close, owner, acc.getDate("closedate"), acc);
				if (acc.getBoolean("isfinishinit")) {
					init.put(owner, new Object[] {acc.getString("number"), acc.getString("name")});
				}
			}
		}
		Map<String, Map<Long, Object[]>> out = new LinkedHashMap<>();
		out.put("startDate", start);
		out.put("closeDate", close);
		out.put("hasInit", init);
		return out;
	}

	/** Per inventory org: the latest close date of its accounting org's (company's) cost accounts, when there is one. */
	public Map<Long, Date> getAcctOrgCloseDate(Collection<?> invOrgIds) {
		Map<Long, Date> out = new HashMap<>();
		for (Object o : invOrgIds) {
			long invOrg = Values.toLong(o);
			Map<String, Object> company = OrgUnitServiceHelper.getCompanyByOrg(invOrg, Boolean.FALSE, Boolean.TRUE);
			Date latest = company == null ? null : closeDate(Values.toLong(company.get("id")));
			if (latest != null) {
				out.put(invOrg, latest);
			}
		}
		return out;
	}

	/** The latest close date of the owner's cost accounts, or null (also used by the accounting sync). */
	static Date closeDate(long owner) {
		Date latest = null;
		for (DynamicObject acc : accounts(owner)) {
			Date d = acc.getDate("closedate");
			if (d != null && (latest == null || d.after(latest))) {
				latest = d;
			}
		}
		return latest;
	}

	private static List<DynamicObject> accounts(long calOrg) {
		return Store.query("cal_costaccount", new QFilter("calorg", "=", calOrg));
	}

	private static void later(Map<Long, Object[]> map, long owner, Date date, DynamicObject acc) {
		if (date != null && (!map.containsKey(owner) || date.after((Date) map.get(owner)[0]))) {
			map.put(owner, new Object[] {date, acc.getString("number"), acc.getString("name")});
		}
	}
}
