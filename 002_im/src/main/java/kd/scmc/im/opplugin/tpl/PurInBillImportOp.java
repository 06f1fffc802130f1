/*
 * Imports purchase inbound bills. cacheBaseData collects supplier, operator, group and org numbers
 * from all bills, queries the matching orgs once, and caches operators per org and supplier
 * contacts in proLinkMansMap. beforeImportBill resolves the purchaser and warehouse keeper fields,
 * then replaces each row's provider contact with a cached id or removes it. initBill2Qty zeroes
 * every verification, return and price-join quantity on each entry row. Contacts can only be
 * filled from what cacheBaseData stored on the same instance.
 */
package kd.scmc.im.opplugin.tpl;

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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>
 * 功能：采购入库单导入数据插件
 * <p>
 */
@Deprecated
public class PurInBillImportOp extends BillTplImportOp {

    /**
     * Maps a supplier number, "_" and a contact phone to the contact's id. It is written by
     * cache4Provider and read by update4Provider, and because it is an instance field its entries
     * stay for later calls on the same object.
     */
    private Map<String, Object> proLinkMansMap = new HashMap<>();

    @Override
    protected void cacheBaseData(List<ImportBillData> rowdatas,
                                 ImportLogger logger) {
        super.cacheBaseData(rowdatas, logger);
        Set<Object> proSupplierNums = new HashSet<>(16);
        Set<Object> bizOperatorNums = new HashSet<>(16);
        Set<Object> bizOpergrpnumbers = new HashSet<>(16);
        Set<Object> orgNumbers = new HashSet<>(16);
        Iterator<ImportBillData>  iterator = rowdatas.iterator();
        // 收集供应商、业务员、业务组及组织编码
        while (iterator.hasNext()) {
            ImportBillData rowdata = iterator.next();
            JSONObject data = rowdata.getData();
            rowdata.getStartIndex();
            String billno = (String) data.get("billno");
            // Supplier numbers come from each entry row's providersupplier; rows without one or
            // without a number are skipped.
            List<Map<String, Object>> listData = (List<Map<String, Object>>) data.get("billentry");
            // A bill without a billentry list has no suppliers, but its operators and org are
            // still collected below.
            if (listData != null) {
                for (Map<String, Object> row : listData) {
                    Map<String, Object> providersupplier = (Map<String, Object>) row.get("providersupplier");
                    if (providersupplier == null || providersupplier.get("number") == null) {
                        continue;
                    }
                    proSupplierNums.add(providersupplier.get("number"));
                }
            }

            Map<String,Object> bizOperator=(Map<String,Object>)data.get("bizoperator");
            // The importprop entry names the key that holds the lookup value and defaults to
            // "number"; for example, {"importprop":"name","name":"A"} adds "A".
            if(bizOperator!=null&&bizOperator.get((String)bizOperator.getOrDefault("importprop","number"))!=null){
                bizOperatorNums.add(bizOperator.get((String)bizOperator.getOrDefault("importprop","number")));
            }

            Map<String,Object> bizOpergrp=(Map<String,Object>)data.get("bizoperatorgroup");
            if(bizOpergrp!=null&&bizOpergrp.get((String)bizOpergrp.getOrDefault("importprop","number"))!=null){
                bizOpergrpnumbers.add(bizOpergrp.get((String)bizOpergrp.getOrDefault("importprop","number")));
            }

            Map<String,Object> operator=(Map<String,Object>)data.get("operator");
            if(operator!=null&&operator.get((String)operator.getOrDefault("importprop","number"))!=null){
                // Operator numbers share a set with the bizoperator numbers, and the two group
                // fields likewise share one, so a single cache call covers both roles.
                bizOperatorNums.add(operator.get((String)operator.getOrDefault("importprop","number")));
            }

            Map<String,Object> operatorGroup=(Map<String,Object>)data.get("operatorgroup");
            if(operatorGroup!=null&&operatorGroup.get((String)operatorGroup.getOrDefault("importprop","number"))!=null){
                bizOpergrpnumbers.add(operatorGroup.get((String)operatorGroup.getOrDefault("importprop","number")));
            }

            Map<String,Object> orgMap=(Map<String,Object>)data.get("org");
            if(orgMap!=null&&orgMap.get((String)orgMap.getOrDefault("importprop","number"))!=null){
                orgNumbers.add(orgMap.get((String)orgMap.getOrDefault("importprop","number")));
            }
        }
        // The org numbers of all bills go into one query, and each org's id scopes the operator
        // lookup. When no org matches, neither suppliers nor operators are cached.
        Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache("bos_org",
                "id", new QFilter("number", QCP.in, orgNumbers).toArray());
        // The loaded map is keyed by id, so each matching org appears once.
        if (orgs.isEmpty()) {
            return;
        }
        // Suppliers are cached once for the whole batch, while operators are cached once per org;
        // with two matching orgs, cache4BizOperator runs twice with the same number sets.
        this.cache4Provider(proSupplierNums);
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
        // Maps supplier id to number, so that each contact's supplierid can be turned back into
        // the supplier number used in the cache key.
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
            // For example, a supplier S01 with a contact whose phone is 5550 is stored under
            // "S01_5550"; a second contact with the same key replaces the first.
            String key = supMap.get(providerLinkMan.get("supplierid")) + "_" + providerLinkMan.getString("phone");
            proLinkMansMap.put(key, providerLinkMan.getLong("id"));
        }
    }

    @Override
    protected void beforeImportBill(List<ImportBillData> rowdatas,
                                    ImportLogger logger) {
        super.beforeImportBill(rowdatas, logger);

        String purName = ResManager.loadKDString("采购员", "PurInBillImportOp_0", "scmc-im-opplugin");
        String purGroupName = ResManager.loadKDString("采购组", "PurInBillImportOp_1", "scmc-im-opplugin");
        // Purchaser and purchase group fields are resolved first, then the warehouse keeper
        // fields, each with its own localized labels.
        update4BizOperator(rowdatas, "bizoperator", "bizoperatorgroup", logger, purName, purGroupName);

        String manageName = ResManager.loadKDString("库管员", "PurInBillImportOp_2", "scmc-im-opplugin");
        String manageGroupName = ResManager.loadKDString("库管组", "PurInBillImportOp_3", "scmc-im-opplugin");
        update4BizOperator(rowdatas, "operator", "operatorgroup", logger, manageName, manageGroupName);

        // This runs after the base processing, and it reads the contacts that cacheBaseData placed
        // in proLinkMansMap.
        for (ImportBillData rowdata : rowdatas) {
            importPurBindData(rowdata);
        }
    }

    private void importPurBindData(ImportBillData rowdata) {
        JSONObject data = rowdata.getData();

        List<Map<String, Object>> listData = (List<Map<String, Object>>) data.get("billentry");
        if (listData == null) {
            return;
        }
        for (Map<String, Object> row : listData) {
            update4Provider(row);
        }
        data.put("billentry", listData);
    }

    private void update4Provider(Map<String, Object> entry) {
        Map<String, Object> providerlinkman = (Map<String, Object>) entry.get("providerlinkman");
        Map<String, Object> providersupplier = (Map<String, Object>) entry.get("providersupplier");
        // A row without a contact is left alone. A contact whose row has no supplier, or whose key
        // is not cached, is removed from the row; otherwise the cached id is written into the
        // contact.
        if (providerlinkman == null) {
            return;
        }
        if (providersupplier == null) {
            entry.remove("providerlinkman");
            return;
        }
        Object prosupNum = providersupplier.get("number");
        Object prolinkmanNum = providerlinkman.get("number");
        // The key joins the row supplier's number and the contact's "number" value, so a missing
        // value becomes the text "null", as in "S01_null".
        String key = prosupNum + "_" + prolinkmanNum;
        Object prolinkManId = proLinkMansMap.get(key);
        if (prolinkManId == null) {
            entry.remove("providerlinkman");
            return;
        }
        providerlinkman.put("id", prolinkManId);
    }

    @Override
    protected void initBill2Qty(Map<String, Object> data, List<Map<String, Object>> listData, ImportLogger logger) {
        super.initBill2Qty(data, listData, logger);
        // Each row of a new bill starts with twelve zeroed quantities, six in the entry unit and
        // six in the base unit, covering verification, returns and price joining.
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
