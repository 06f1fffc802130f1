/*
 * Adjusts production-in bill import in three ways. Each entry's return quantities and base return
 * quantities are set to 0. The operator and operatorgroup fields are resolved with localized
 * warehouse-keeper labels. Those operator fields are also added to the base-data cache.
 */
package kd.scmc.im.opplugin.importop.invbiz.ininv;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.scmc.im.opplugin.tpl.BillTplImportOp;

/**
 * 生产入库单导入
 */
public class ProductInBillImportOp extends BillTplImportOp {
	
	@Override
	protected void initBill2Qty(Map<String, Object> data, List<Map<String, Object>> listData, ImportLogger logger) {
		super.initBill2Qty(data, listData, logger);
		if (listData == null) {
			return ;
		}
		
		// This runs after the base initialization, so these zeros take precedence over any values
		// already in the entries.
		for (Map<String, Object> entry : listData) {
			entry.put("returnqty", 0);
			entry.put("returnbaseqty", 0);
			entry.put("remainreturnqty", 0);
			entry.put("remainreturnbaseqty", 0);
		}
	}
	
	@Override
	protected void beforeImportBill(List<ImportBillData> rowdatas, ImportLogger logger) {
		super.beforeImportBill(rowdatas, logger);
		
		String manageName = ResManager.loadKDString("库管员", "ProductInBillImportOp_0", "scmc-im-opplugin", new Object[0]);
		String manageGroupName = ResManager.loadKDString("库管组", "ProductInBillImportOp_1", "scmc-im-opplugin", new Object[0]);
		// The localized labels are passed to update4BizOperator together with the operator and
		// group field names.
		update4BizOperator(rowdatas, "operator", "operatorgroup", logger, manageName, manageGroupName);
		
		for (ImportBillData rowdata : rowdatas) {
			importPurBindData(rowdata, logger);
		}
	}
	
	private void importPurBindData(ImportBillData rowdata, ImportLogger logger) {
		JSONObject data = rowdata.getData();

		// The entry list is put back under the same key unchanged, and a bill without billentry
		// gets a null value there.
		List<Map<String, Object>> listData = (List<Map<String, Object>>) data.get("billentry");
		data.put("billentry", listData);
	}

	@Override
	protected void cacheBaseData(List<ImportBillData> rowdatas, ImportLogger logger) {
		super.cacheBaseData(rowdatas, logger);
		
		// 缓存库管员/库管组
		cacheBizOperatorData(rowdatas, new String[] {"operator"}, new String[] {"operatorgroup"});
	}
}
