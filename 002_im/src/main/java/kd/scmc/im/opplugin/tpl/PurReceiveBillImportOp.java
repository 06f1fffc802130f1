/*
 * Imports purchase receipt bills. cacheBaseData gathers the header supplier, operator, group and
 * org numbers of all bills, loads the matching orgs, and caches operators per org and the
 * supplier's contacts by supplier number and phone. beforeImportBill resolves the purchaser and
 * receiver fields, then matches each row's provider contact against the bill's header supplier by
 * phone. initBill2Qty starts every row uninvoiced, with the full quantity left to invoice.
 */
package kd.scmc.im.opplugin.tpl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>
 * 功能：采购收货单导入数据插件
 * </p>
 *
 */
public class PurReceiveBillImportOp extends BillTplImportOp {

    /**
     * Holds contact ids keyed by supplier number, "_" and phone. cache4Provider fills it, and
     * update4Provider reads it when filling each row's contact.
     */
    private Map<String, Object> proLinkMansMap = new HashMap<>();

    @Override
    protected void initBill2Qty(Map<String, Object> data, List<Map<String, Object>> listData, ImportLogger logger) {
        super.initBill2Qty(data, listData, logger);
        if (listData == null) {
            return;
        }
        for (Map<String, Object> entry : listData) {
            BigDecimal qty = convert2BigDecimal(entry.get("qty"));
            BigDecimal baseqty = convert2BigDecimal(entry.get("baseqty"));
            // Nothing has been invoiced yet; for example, qty 8 and baseqty 16 give remaininvqty
            // 8, invqty 0, remaininvbaseqty 16 and invbaseqty 0.
            entry.put("remaininvqty", qty);
            entry.put("invqty", 0);
            entry.put("remaininvbaseqty", baseqty);
            entry.put("invbaseqty", 0);
        }
    }

    @Override
    protected void cacheBaseData(List<ImportBillData> rowdatas, ImportLogger logger) {
        super.cacheBaseData(rowdatas, logger);
        Set<Object> proSupplierNums = new HashSet<>(16);
        Set<Object> bizOperatorNums = new HashSet<>(16);
        Set<Object> bizOpergrpnumbers = new HashSet<>(16);
        Set<Object> orgNumbers = new HashSet<>(16);
        for (ImportBillData rowdata : rowdatas) {
            JSONObject data = rowdata.getData();
            // The supplier here is read from the bill header, one per bill, not from the entry
            // rows.
            Map<String, Object> supplier = (Map<String, Object>) data.get("supplier");
            if (supplier != null && supplier.get("number") != null) {
                proSupplierNums.add(supplier.get("number"));
            }

            Map<String, Object> bizOperator = (Map<String, Object>) data.get("bizoperator");
            // The importprop entry picks which key holds the value and defaults to "number";
            // operator and bizoperator values go into the same set, and so do the two group
            // fields.
            if (bizOperator != null && bizOperator.get((String) bizOperator.getOrDefault("importprop", "number")) != null) {
                bizOperatorNums.add(bizOperator.get((String) bizOperator.getOrDefault("importprop", "number")));
            }

            Map<String, Object> bizOpergrp = (Map<String, Object>) data.get("bizoperatorgroup");
            if (bizOpergrp != null && bizOpergrp.get((String) bizOpergrp.getOrDefault("importprop", "number")) != null) {
                bizOpergrpnumbers.add(bizOpergrp.get((String) bizOpergrp.getOrDefault("importprop", "number")));
            }

            Map<String, Object> operator = (Map<String, Object>) data.get("operator");
            if (operator != null && operator.get((String) operator.getOrDefault("importprop", "number")) != null) {
                bizOperatorNums.add(operator.get((String) operator.getOrDefault("importprop", "number")));
            }

            Map<String, Object> operatorGroup = (Map<String, Object>) data.get("operatorgroup");
            if (operatorGroup != null && operatorGroup.get((String) operatorGroup.getOrDefault("importprop", "number")) != null) {
                bizOpergrpnumbers.add(operatorGroup.get((String) operatorGroup.getOrDefault("importprop", "number")));
            }

            Map<String, Object> orgMap = (Map<String, Object>) data.get("org");
            if (orgMap != null && orgMap.get((String) orgMap.getOrDefault("importprop", "number")) != null) {
                orgNumbers.add(orgMap.get((String) orgMap.getOrDefault("importprop", "number")));
            }
        }
        // Every org is loaded from the numbers of all bills. If none match, the contacts and
        // operators are left uncached.
        Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache("bos_org", "id",
                new QFilter("number", QCP.in, orgNumbers).toArray());
        // When none of the collected org numbers matches an org, the method returns before any
        // contact or operator is cached.
        if (orgs.isEmpty()) {
            return;
        }
        cache4Provider(proSupplierNums);
        // Operators are cached once for each matching org, with the same number sets each time.
        for (DynamicObject org : orgs.values()) {
            this.cache4BizOperator(bizOperatorNums, bizOpergrpnumbers, org.getLong("id"));
        }
    }

    private void cache4Provider(Set<Object> proSupplierNums) {
        if (proSupplierNums.isEmpty()) {
            return;
        }
        DynamicObjectCollection suppliers = QueryServiceHelper.query("bd_supplier", "id,number",
                new QFilter[] { new QFilter("number", QCP.in, proSupplierNums) });
        // Maps supplier id to number, so that each contact's supplierid is turned back into the
        // number used in the key.
        Map<Object, String> supMap = new HashMap<>(suppliers.size());
        for (DynamicObject supplier : suppliers) {
            supMap.put(supplier.getLong("id"), supplier.getString("number"));
        }
        if (supMap.isEmpty()) {
            return;
        }
        DynamicObjectCollection providerLinkMans = QueryServiceHelper.query("bd_supplierlinkman",
                "supplierid,id,contactperson,phone", new QFilter[] { new QFilter("supplierid", QCP.in, supMap.keySet()) });
        for (DynamicObject providerLinkMan : providerLinkMans) {
            // For example, supplier S01 with a contact whose phone is 5550 is stored as
            // "S01_5550"; duplicate keys keep the last contact queried.
            String key = supMap.get(providerLinkMan.get("supplierid")) + "_" + providerLinkMan.getString("phone");
            proLinkMansMap.put(key, providerLinkMan.getLong("id"));
        }
    }

    @Override
    protected void beforeImportBill(List<ImportBillData> rowdatas, ImportLogger logger) {
        super.beforeImportBill(rowdatas, logger);
        String purName = ResManager.loadKDString("采购员", "PurReceiveBillImportOp_0", "scmc-im-opplugin");
        String purGroupName = ResManager.loadKDString("采购组", "PurReceiveBillImportOp_1", "scmc-im-opplugin");
        update4BizOperator(rowdatas, "bizoperator", "bizoperatorgroup", logger, purName, purGroupName);
        String receiveGroupName = ResManager.loadKDString("收货组", "PurReceiveBillImportOp_2", "scmc-im-opplugin");
        String receiveName = ResManager.loadKDString("收货员", "PurReceiveBillImportOp_3", "scmc-im-opplugin");
        // Purchaser fields are resolved first, then the operator fields with the receiver and
        // receiving group labels.
        update4BizOperator(rowdatas, "operator", "operatorgroup", logger, receiveName, receiveGroupName);

        for (ImportBillData rowdata : rowdatas) {
            importPurRecBindData(rowdata);
        }
    }

    private void importPurRecBindData(ImportBillData rowdata) {
        JSONObject data = rowdata.getData();
        List<Map<String, Object>> listData = (List<Map<String, Object>>) data.get("billentry");
        if (listData == null) {
            return;
        }
        for (Map<String, Object> row : listData) {
            // The bill's header supplier is passed along with each row, so every contact in a bill
            // is matched against the same supplier.
            this.update4Provider(data, row);
        }
    }

    private void update4Provider(JSONObject data, Map<String, Object> entry) {
        Map<String, Object> providerlinkman = (Map<String, Object>) entry.get("providerlinkman");
        Map<String, Object> providersupplier = (Map<String, Object>) data.get("supplier");
        // A row without a contact is left unchanged. A contact in a bill with no header supplier,
        // or one whose key is not cached, is removed; otherwise it gets the cached id.
        if (providerlinkman == null) {
            return;
        }
        if (providersupplier == null) {
            entry.remove("providerlinkman");
            return;
        }
        Object prosupNum = providersupplier.get("number");
        Object prolinkmanNum = providerlinkman.get("phone");
        // The key joins the header supplier's number and the contact's phone, the same format
        // cache4Provider stores; a phone of 5550 with supplier S01 looks up "S01_5550".
        String key = prosupNum + "_" + prolinkmanNum;
        Object prolinkManId = proLinkMansMap.get(key);
        if (prolinkManId == null) {
            entry.remove("providerlinkman");
            return;
        }
        providerlinkman.put("id", prolinkManId);
    }

}
