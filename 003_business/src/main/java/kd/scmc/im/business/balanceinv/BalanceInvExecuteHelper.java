/*
 * Static helpers for executing inventory balance advice. getEntryBFRowIdMap reads the source-row
 * links of given entries in a single query. handlePurAdvice fills the purchase org, supply org and
 * supply inventory org of a purchase advice entry. It memoises org lookups in caller-owned maps
 * that can be shared across entries.
 */
package kd.scmc.im.business.balanceinv;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 库存均衡建议执行
 */
public class BalanceInvExecuteHelper {

	/** 采购组织视图 */
	private static final String PUR_VIEW = "04";
	/** 库存组织视图 */
	private static final String INV_VIEW = "05";

	/**
	 * 分录的来源行（分录的 srcbillid、srcbillentryid、srcbillentryseq）：分录id -> {id 源单id, entryid 源单分录id,
	 * seq 源单分录行号, tarbillid 本单id}。没有来源的分录不在结果中
	 */
	public static Map<Long, Map<String, Object>> getEntryBFRowIdMap(String entity, String entryKey, List<Long> billIds,
			List<Long> entryIds) {
		Map<Long, Map<String, Object>> result = new HashMap<>(entryIds.size());
		// Empty id lists return an empty map without querying.
		if (billIds.isEmpty() || entryIds.isEmpty()) {
			return result;
		}
		String prefix = entryKey + ".";
		// The bill ids narrow the bills and the entry ids pick rows within them; one result row
		// comes per matching entry.
		QFilter filter = new QFilter("id", "in", billIds).and(prefix + "id", "in", entryIds);
		String selects = "id," + prefix + "id," + prefix + "srcbillid," + prefix + "srcbillentryid," + prefix
				+ "srcbillentryseq";
		for (DynamicObject row : QueryServiceHelper.query(entity, selects, filter.toArray())) {
			long srcEntryId = row.getLong(prefix + "srcbillentryid");
			// Source entry id 0 means no source, so such entries are left out.
			if (srcEntryId == 0L) {
				continue;
			}
			Map<String, Object> source = new HashMap<>(4);
			source.put("id", row.getLong(prefix + "srcbillid"));
			source.put("entryid", srcEntryId);
			source.put("seq", row.getInt(prefix + "srcbillentryseq"));
			source.put("tarbillid", row.getLong("id"));
			result.put(row.getLong(prefix + "id"), source);
		}
		return result;
	}

	/**
	 * 采购建议分录的组织：采购组织（purorg，为空时取平衡组织）、其核算组织作供给组织（supplyorg）、其收货库存组织作供给库存组织
	 * （supplyinvorg，采购组织没有委托的库存组织时取需求库存组织 invorg）。两个缓存按采购组织id记录查过的结果
	 */
	public static void handlePurAdvice(DynamicObject entry, Long balanceOrgId, Map<Long, Long> purOrg2AccountOrgCache,
			Map<Long, Long> purOrg2InvOrgCache) {
		DynamicObject purOrg = entry.getDynamicObject("purorg");
		// With no purchase org on the entry the balance org stands in; a null or 0 result leaves
		// the entry unchanged.
		Long purOrgId = purOrg == null ? balanceOrgId : (Long) purOrg.getPkValue();
		if (purOrgId == null || purOrgId == 0L) {
			return;
		}
		if (purOrg == null) {
			// The fallback org is also written back to purorg.
			entry.set("purorg", loadOrg(purOrgId));
		}
		Long accountOrgId = purOrg2AccountOrgCache.get(purOrgId);
		if (accountOrgId == null) {
			// The accounting org is found through the company of the purchase org; when none is
			// found, 0 is cached so the lookup is not repeated for that org.
			Map<String, Object> company = OrgUnitServiceHelper.getCompanyByOrg(purOrgId, Boolean.FALSE, Boolean.TRUE);
			accountOrgId = company == null ? Long.valueOf(0L) : Long.valueOf(String.valueOf(company.get("id")));
			purOrg2AccountOrgCache.put(purOrgId, accountOrgId);
		}
		Long invOrgId = purOrg2InvOrgCache.get(purOrgId);
		if (invOrgId == null) {
			// Inventory orgs delegated from the purchase view "04" to the inventory view "05";
			// only the first is used, and 0 is cached when there is none.
			List<Long> invOrgIds = OrgUnitServiceHelper.getAllToOrg(PUR_VIEW, INV_VIEW, purOrgId, true);
			invOrgId = invOrgIds.isEmpty() ? Long.valueOf(0L) : invOrgIds.get(0);
			purOrg2InvOrgCache.put(purOrgId, invOrgId);
		}
		// A cached 0 sets supplyorg to null rather than leaving any earlier value.
		entry.set("supplyorg", accountOrgId == 0L ? null : loadOrg(accountOrgId));
		if (invOrgId != 0L) {
			entry.set("supplyinvorg", loadOrg(invOrgId));
		} else {
			// With no delegated inventory org, the demand invorg of the same entry is used.
			entry.set("supplyinvorg", entry.getDynamicObject("invorg"));
		}
	}

	private static DynamicObject loadOrg(Long orgId) {
		return BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
	}
}
