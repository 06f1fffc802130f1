/*
 * Finds an organization's accounting system row and reads its base currency and exchange rate
 * table. getAccountingSys tries the org itself first, then the company that the org unit service
 * reports for it. Both public methods share this lookup, so the id map and the full currency
 * object come from the same fallback.
 */
package kd.scmc.im.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组织的本位币与汇率表：取自组织（没有则取其所属核算组织）的会计核算体系 bd_accountingsys（org、basecurrency、exratetable）
 */
public class CurrencyHelper {

	private static final String ACCOUNTING_SYS = "bd_accountingsys";

	/**
	 * @return baseCurrencyID 本位币、exchangeRateTableID 汇率表；组织没有核算体系时为 null
	 */
	public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
		DynamicObject sys = getAccountingSys(orgId);
		if (sys == null) {
			return null;
		}
		Map<String, Long> map = new HashMap<>(2);
		DynamicObject currency = sys.getDynamicObject("basecurrency");
		DynamicObject exRateTable = sys.getDynamicObject("exratetable");
		// Both keys are always present; an empty reference is stored as a null value.
		map.put("baseCurrencyID", currency == null ? null : (Long) currency.getPkValue());
		map.put("exchangeRateTableID", exRateTable == null ? null : (Long) exRateTable.getPkValue());
		return map;
	}

	/**
	 * 组织的本位币；没有时为 null
	 */
	public static DynamicObject getCurrency(Long orgId) {
		DynamicObject sys = getAccountingSys(orgId);
		DynamicObject currency = sys == null ? null : sys.getDynamicObject("basecurrency");
		// Reloads the currency by id as a complete bd_currency object, because the accounting
		// system row is read with only three fields.
		return currency == null ? null : BusinessDataServiceHelper.loadSingleFromCache(currency.getPkValue(), "bd_currency");
	}

	private static DynamicObject getAccountingSys(Long orgId) {
		if (orgId == null) {
			return null;
		}
		DynamicObject sys = BusinessDataServiceHelper.loadSingleFromCache(ACCOUNTING_SYS, "org,basecurrency,exratetable",
				new QFilter("org", "=", orgId).toArray());
		if (sys != null) {
			return sys;
		}
		// When the org has no accounting system of its own, the lookup falls back to its company.
		Map<String, Object> company = OrgUnitServiceHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
		Object companyId = company == null ? null : company.get("id");
		// If the company is the org itself, the second and identical query is skipped.
		if (companyId == null || companyId.equals(orgId)) {
			return null;
		}
		return BusinessDataServiceHelper.loadSingleFromCache(ACCOUNTING_SYS, "org,basecurrency,exratetable",
				new QFilter("org", "=", companyId).toArray());
	}
}
