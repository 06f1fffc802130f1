/*
 * Prepares purchase-in bills for import by caching lookups once for the whole batch and then
 * rewriting each bill from those caches. cacheBaseData gathers supplier, operator, operator group
 * and org numbers from every bill header. It caches operators per org and fills proLinkMansMap
 * with supplier contacts. beforeImportBill resolves the purchaser and warehouse-keeper fields,
 * then replaces each entry's providerlinkman with the cached contact id or drops it. initBill2Qty
 * resets the verify, return and price-join quantities of every entry to zero. update4Provider
 * reads proLinkMansMap, so contacts match only after the cache step has filled it.
 */
package kd.scmc.im.opplugin.importop.invbiz.ininv;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.opplugin.tpl.BillTplImportOp;

/**
 * 采购入库单引入
 *
 */
public class PurInBillImportOp extends BillTplImportOp {

	/**
	 * Keys are the supplier number, an underscore and the contact phone; for example, supplier S01
	 * with phone 123 gives "S01_123". Values are contact ids. The map is filled by cache4Provider
	 * and only read afterwards.
	 */
	private Map<String, Object> proLinkMansMap = new HashMap<>();
	
	@Override
	protected void cacheBaseData(List<ImportBillData> rowdatas, ImportLogger logger) {
		super.cacheBaseData(rowdatas, logger);
		
		Set<Object> proSupplierNums = new HashSet<>(16);
		Set<Object> bizOperatorNums = new HashSet<>(16);
		Set<Object> bizOpergrpnumbers = new HashSet<>(16);
		Set<Object> orgNumbers = new HashSet<>(16);
		Iterator<ImportBillData> iterator = rowdatas.iterator();
		while (iterator.hasNext()) {
			ImportBillData rowdata = iterator.next();
			JSONObject data = rowdata.getData();
			Map<String, Object> supplier = (Map<String, Object>) data.get("supplier");
			if (supplier != null && supplier.get("number") != null) {
				proSupplierNums.add(supplier.get("number"));
			}

			// 勾稽采购员
			Map<String, Object> bizOperator = (Map<String, Object>) data.get("bizoperator");
			// The value is taken from the key named by importprop, defaulting to number; for
			// example, {"importprop":"name","name":"A"} adds "A". Purchaser and warehouse-keeper
			// numbers share one set, and so do their groups.
			if (bizOperator != null && (bizOperator
					.get((String) bizOperator.getOrDefault("importprop", "number")) != null)) {
				bizOperatorNums.add(bizOperator
						.get((String) bizOperator.getOrDefault("importprop", "number")));
			}

			Map<String, Object> bizOpergrp = (Map<String, Object>) data.get("bizoperatorgroup");
			if (bizOpergrp != null && bizOpergrp
					.get((String) bizOpergrp.getOrDefault("importprop", "number")) != null) {
				bizOpergrpnumbers.add(bizOpergrp
						.get((String) bizOpergrp.getOrDefault("importprop", "number")));
			}

			// 勾稽仓管员
			Map<String, Object> operator = (Map<String, Object>) data.get("operator");
			if (operator != null && operator.get((String) operator.getOrDefault("importprop", "number")) != null) {
				bizOperatorNums.add(operator.get((String) operator.getOrDefault("importprop", "number")));
			}

			Map<String, Object> operatorGroup = (Map<String, Object>) data.get("operatorgroup");
			if (operatorGroup != null
					&& operatorGroup.get((String) operatorGroup.getOrDefault("importprop", "number")) != null) {
				bizOpergrpnumbers.add(
						operatorGroup.get((String) operatorGroup.getOrDefault("importprop", "number")));
			}

			Map<String, Object> orgMap = (Map<String, Object>) data.get("org");
			if (orgMap != null && orgMap.get((String) orgMap.getOrDefault("importprop", "number")) != null) {
				orgNumbers.add(orgMap.get((String) orgMap.getOrDefault("importprop", "number")));
			}
		}

		// Each org's id scopes the operator cache.
		Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache("bos_org", "id",
				new QFilter("number", "in", orgNumbers).toArray());
		// With no org found, the method returns before cache4Provider runs, so supplier contacts
		// stay uncached and every imported contact is later dropped.
		if (orgs.isEmpty()) {
			return;
		}

		cache4Provider(proSupplierNums);
		for (DynamicObject org : orgs.values()) {
			cache4BizOperator(bizOperatorNums, bizOpergrpnumbers, org.getLong("id"));
		}
	}
	
	private void cache4Provider(Set<Object> proSupplierNums) {
		if (proSupplierNums.isEmpty()) {
			return;
		}
		
		//缓存供应商
		DynamicObjectCollection suppliers = QueryServiceHelper.query(
				"bd_supplier", "id,number",
				new QFilter[] { new QFilter("number", "in", proSupplierNums)});
		// Maps each supplier id back to its number so that each contact row can rebuild the
		// number-based key used by update4Provider.
		Map<Object, String> supMap =  new HashMap<>(suppliers.size());
		for (DynamicObject supplier : suppliers) {
			supMap.put(supplier.getLong("id"), supplier.getString("number"));
		}
		
		if (supMap.isEmpty()) {
			return ;
		}
		
		//缓存供应商联系人
		DynamicObjectCollection providerLinkMans = QueryServiceHelper.query(
				"bd_supplierlinkman", "supplierid,id,contactperson,phone",
				new QFilter[] {new QFilter("supplierid","in",supMap.keySet())});
		for (DynamicObject providerLinkMan : providerLinkMans) {
			// Two contacts of one supplier with the same phone share a key, and the later row
			// wins.
			String key = supMap.get(providerLinkMan.get("supplierid")) + "_" + providerLinkMan.getString("phone") ;
			proLinkMansMap.put(key,providerLinkMan.getLong("id"));
		}
	}

	@Override
	protected void beforeImportBill(List<ImportBillData> rowdatas, ImportLogger logger) {
		super.beforeImportBill(rowdatas, logger);

		String purName = ResManager.loadKDString("采购员", "PurInBillImportOp_0", "scmc-im-opplugin", new Object[0]);
		String purGroupName = ResManager.loadKDString("采购组", "PurInBillImportOp_1", "scmc-im-opplugin", new Object[0]);
		
		// Purchaser fields are resolved before the warehouse-keeper fields, each with its own
		// localized labels.
		update4BizOperator(rowdatas, "bizoperator", "bizoperatorgroup", logger, purName, purGroupName);
		
		String manageName = ResManager.loadKDString("库管员", "PurInBillImportOp_2", "scmc-im-opplugin", new Object[0]);
		String manageGroupName = ResManager.loadKDString("库管组", "PurInBillImportOp_3", "scmc-im-opplugin", new Object[0]);
		update4BizOperator(rowdatas, "operator", "operatorgroup", logger, manageName, manageGroupName);

		for (ImportBillData rowdata : rowdatas) {
			importPurBindData(rowdata);
		}
	}

	@SuppressWarnings("unchecked")
	private void importPurBindData(ImportBillData rowdata) {
		JSONObject data = rowdata.getData();

		List<Map<String, Object>> listData = (List<Map<String, Object>>) data.get("billentry");
		if (listData == null) {
			return;
		}

		for (Map<String, Object> row : listData) {
			update4Provider(data, row);
		}
		
		// The list is written back under billentry after its maps were changed in place.
		data.put("billentry", listData);
	}

	@SuppressWarnings("unchecked")
	private void update4Provider(JSONObject data, Map<String, Object> entry) {
		//更新联系人
		Map<String, Object> providerlinkman = (Map<String, Object>) entry.get("providerlinkman");
		Map<String, Object> providersupplier = (Map<String, Object>) data.get("supplier");
		// Entries without a providerlinkman are left untouched.
		if (providerlinkman != null) {
			if (providersupplier == null) {
				// 无供应商时移除联系人
				entry.remove("providerlinkman");
				return;
			}
			
			Object prosupNum = providersupplier.get("number");
			Object prolinkmanNum = providerlinkman.get("phone");
			// The contact is matched by the header supplier's number plus the contact's phone, the
			// same key form that cache4Provider builds.
			String key = prosupNum +"_" + prolinkmanNum ;
			Object prolinkManId = proLinkMansMap.get(key);
			if (prolinkManId == null) {
				// 未匹配到供应商联系人时移除联系人
				entry.remove("providerlinkman");
				return;
			}
			
			// Setting id on the contact map points the entry at the existing contact record.
			providerlinkman.put("id", prolinkManId);
		}
	}
	
	@Override
	protected void initBill2Qty(Map<String, Object> data, List<Map<String, Object>> listData, ImportLogger logger) {
		super.initBill2Qty(data, listData, logger);
		
		// Every quantity is reset to BigDecimal.ZERO after the base initialization, for both the
		// entry unit and the base unit.
		for (Map<String, Object> entry : listData) {
			entry.put("unverifyqty", BigDecimal.ZERO);
			entry.put("verifyqty", BigDecimal.ZERO);
			
			entry.put("returnqty", BigDecimal.ZERO);
			entry.put("remainreturnqty", BigDecimal.ZERO);
			
			entry.put("joinpriceqty", BigDecimal.ZERO);
			entry.put("remainjoinpriceqty", BigDecimal.ZERO);
			
			entry.put("unverifybaseqty", BigDecimal.ZERO);
			entry.put("verifybaseqty", BigDecimal.ZERO);
			entry.put("remainjoinpricebaseqty", BigDecimal.ZERO);
			entry.put("joinpricebaseqty", BigDecimal.ZERO);
			entry.put("remainreturnbaseqty", BigDecimal.ZERO);
			entry.put("returnbaseqty", BigDecimal.ZERO);
		}
	}
}
