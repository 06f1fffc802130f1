/*
 * Prepares imported material requisition outbound bills for saving. Each entry row gets zero
 * outbound quantities and remaining quantities equal to its requested ones, and a supply owner
 * type other than supplier becomes an organization. Before import, every bill's products are
 * looked up in the material data visible to the bill's org. A bill with any product that is
 * neither producible nor outsourceable is logged row by row, failed and dropped from the batch.
 * The warehouse keeper fields are then resolved only for the bills that remain.
 */
package kd.scmc.im.opplugin.tpl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * <p>
 * 功能：领料申请出库单导入数据插件
 * </p>
 *
 */
public class MaterialReqOutBillImportOp extends BillTplImportOp {

    @Override
    protected void initBill2Qty(Map<String, Object> data,
            List<Map<String, Object>> listData, ImportLogger logger) {
        // The base class fills its quantities first, so the outbound fields set below overwrite
        // anything it put under the same keys.
        super.initBill2Qty(data, listData, logger);
        // A bill without entry rows has nothing to initialize, so the method returns after the
        // base call.
        if (listData == null) {
            return;
        }
        for (Map<String, Object> entry : listData) {
            BigDecimal qty = convert2BigDecimal(entry.get("qty"));
            BigDecimal baseqty = convert2BigDecimal(entry.get("baseqty"));
            // Nothing has been issued yet, so the outbound amounts start at zero and the remaining
            // amounts equal the requested ones; for example, qty 10 and baseqty 20 give outqty 0,
            // remainoutqty 10, outbaseqty 0 and remainoutbaseqty 20.
            entry.put("outqty", 0);
            entry.put("outbaseqty", 0);
            entry.put("remainoutqty", qty);
            entry.put("remainoutbaseqty", baseqty);
        }
    }

    @Override
    protected void handleRowData(ImportLogger logger,
            Iterator<ImportBillData> iterator) {
        super.handleRowData(logger, iterator);
    }

    @Override
    protected void beforeImportBill(List<ImportBillData> rowdatas,
            ImportLogger logger) {
        super.beforeImportBill(rowdatas, logger);
        // Product checks run before the operator update, so bills removed here are never resolved
        // further.
        handleProduct(rowdatas, logger);
        String manageName = ResManager.loadKDString("库管员", "MaterialReqOutBillImportOp_1",
                "scmc-im-opplugin");
        String manageGroupName = ResManager.loadKDString("库管组", "MaterialReqOutBillImportOp_2",
                "scmc-im-opplugin");
        update4BizOperator(rowdatas, "operator", "operatorgroup", logger, manageName, manageGroupName);
    }

    /**
     * Walks the bills with an explicit iterator so that a failing bill can be removed from
     * rowdatas while the loop is running.
     */
    private void handleProduct(List<ImportBillData> rowdatas, ImportLogger logger) {
        Iterator<ImportBillData> iterator = rowdatas.iterator();
        while (iterator.hasNext()) {
            ImportBillData rowdata = iterator.next();
            // The index starts at the bill's first row and goes up once per entry, skipped ones
            // included, so a logged index points at the right row; for example, with a start index
            // of 5 the third entry logs 7.
            int index = rowdata.getStartIndex();
            JSONObject data = rowdata.getData();
            String billno = (String) data.get("billno");
            Map<String, Object> orgMap = (Map<String, Object>) data.get("org");
            if (orgMap == null) {
                continue;
            }
            String orgNum = (String) orgMap.get("number");
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number",
                    new QFilter[] { new QFilter("number", QCP.equals, orgNum) });
            // An org number that matches no org gives no scope either; the bill is left to the
            // regular import checks.
            if (org == null) {
                continue;
            }
            // 业务单元隔离
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", (Long) org.getPkValue());
            List<Map<String, Object>> listData = (List<Map<String, Object>>) data.get("billentry");
            if (listData == null) {
                continue;
            }
            List<Map<String, Object>> logInfoList = new ArrayList<>(listData.size());
            for (Map<String, Object> row : listData) {
                Map<String, Object> product = (Map<String, Object>) row.get("product");
                // Rows without a product, or whose product number matches no material in scope,
                // are not judged here but still advance the row index.
                if (product == null) {
                    index++;
                    continue;
                }
                String productNum = (String) product.get("number");
                QFilter qFilter = new QFilter("number", QCP.equals, productNum);
                qFilter.and(baseDataFilter);
                DynamicObject productDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_material",
                        qFilter.toArray());
                if (null == productDyn) {
                    index++;
                    continue;
                }
                Boolean enableproduct = productDyn.getBoolean("enableproduct");
                Boolean enableoutsource = productDyn.getBoolean("enableoutsource");
                // A product passes if either flag is set; only when both are false is the row
                // recorded for the error log.
                if (!enableproduct && !enableoutsource) {
                    Map<String, Object> logInfo = new HashMap<>(2);
                    logInfo.put("index", index);
                    logInfo.put("productNum", productNum);
                    logInfoList.add(logInfo);
                }
                index++;
            }
            // Every offending row of the bill is logged before a single fail call and removal, so
            // one bill fails once however many of its rows are bad.
            if (!logInfoList.isEmpty()) {
                for (Map<String, Object> logInfo : logInfoList) {
                    logger.log((Integer) logInfo.get("index"), String.format(ResManager.loadKDString("单据:%1s产品%2s必须可生产或可委外",
                            "MaterialReqOutBillImportOp_3", "scmc-im-opplugin"),
                            billno, logInfo.get("productNum")));
                }
                logger.fail();
                iterator.remove();
            }
        }
    }

    @Override
    protected void initHeadData(JSONObject data) {
        // 供应货主类型不是供应商时默认为组织
        super.initHeadData(data);
        Object supplierOwnerType = data.get("supplyownertype");
        // Any value other than "bd_supplier", including a missing one, is replaced with "bos_org".
        if (!"bd_supplier".equals(supplierOwnerType)) {
            data.put("supplyownertype", "bos_org");
        }
    }

    @Override
    protected void cacheBaseData(List<ImportBillData> rowdatas,
            ImportLogger logger) {
        // 业务操作员/组
        cacheBizOperatorData(rowdatas, new String[] { "operator" }, new String[] { "operatorgroup" });
    }
}
