/*
 * List plugin for outsourced completion receipt bills (im_mdc_omcmplinbill) that adds behaviour
 * around list operations. Before "backflushout" it loads the selected bills, requires that all of
 * them share the production organization of their first entry, and opens a backflush form in a new
 * tab with their bill numbers. Before "chargeagainst" it tags the operation option when the list's
 * form name matches a localized caption. After several operations it refreshes the list. After
 * "chargeagainst" on a single bill it recomputes the WIP and used quantities on the stock entries
 * of the linked orders, using the deduction rule of each order's transaction type, and saves only
 * the orders whose values changed.
 */
package kd.scmc.im.formplugin.mdc.omcmplinbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.enums.PrecisionAccountEnum;
import kd.scmc.im.common.mdc.utils.EntityNameUtils;

import org.apache.commons.collections.CollectionUtils;

public class OMManufactureInWarehsListPlugin extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        // Only the bill number and the first entry's requesting organization are loaded, because
        // that is all the backflush form receives.
        if ("backflushout".equals(operateKey)) {
            ListSelectedRowCollection selects = e.getListSelectedData();
            Object[] entryPrimaryKeyValues = selects.getPrimaryKeyValues();
            QFilter qFilter = new QFilter("id", "in", entryPrimaryKeyValues);
            DynamicObject[] load =
                BusinessDataServiceHelper.load("im_mdc_omcmplinbill", "billno,billstatus,billentry.entryreqorg", new QFilter[] {qFilter});
            if (load != null && load.length == 1) {
                List<String> billnos = new ArrayList<>(1);
                billnos.add(load[0].getString("billno"));
                // With one selected bill there is nothing to compare, so the first entry's
                // organization is passed on as it is.
                Object entryreqorg = load[0].getDynamicObjectCollection("billentry").get(0).getDynamicObject("entryreqorg").getPkValue();
                BillShowParameter showParameter = createAddNewBillShowParam(billnos, entryreqorg);
                getView().showForm(showParameter);
            } else if (load != null && load.length > 1) {
                List<String> billnos = new ArrayList<>(load.length);
                // The first bill's first-entry organization is the reference. Each bill is checked
                // against it by its primary key string, and the first mismatch shows a tip and
                // cancels the whole operation before any form opens.
                Object proOrg = load[0].getDynamicObjectCollection("billentry").get(0).getDynamicObject("entryreqorg").getPkValue();
                for (DynamicObject bill : load) {
                    billnos.add(bill.getString("billno"));
                    if (!proOrg.toString()
                        .equals(bill.getDynamicObjectCollection("billentry").get(0).getDynamicObject("entryreqorg").getPkValue().toString())) {
                        getView().showTipNotification(ResManager.loadKDString("不支持生产组织不同时，执行【倒冲领料】。",
                            "OMManufactureInWarehsListPlugin_0", "scmc-mm-mdc", new Object[0]));
                        e.setCancel(Boolean.TRUE);
                        return;
                    }
                }
                // The form opens only after every bill has passed the check, and it receives the
                // bill numbers in load order.
                BillShowParameter showParameter = createAddNewBillShowParam(billnos, proOrg);
                getView().showForm(showParameter);
            }
        } else if ("chargeagainst".equals(operateKey)) {
            // The list's form name is compared with a localized caption. On a match, "fromid" is
            // written into the operation option, so the operation itself can tell which entity the
            // list came from.
            String formId = getView().getFormShowParameter().getFormName();
            OperateOption option = operate.getOption();
            if (ResManager.loadKDString("工序委外接收处理", "OMManufactureInWarehsListPlugin_1", "scmc-mm-mdc", new Object[0])
                .equals(formId)) {
                option.setVariableValue("fromid", "im_mdc_omcmplinbil_opm");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // These operations change bill state shown in the list, so the list is reloaded to display
        // the new values.
        if ("updatebfstatus".equals(e.getOperateKey()) || "unbackflush".equals(e.getOperateKey()) || "unaudit".equals(e.getOperateKey())) {
            getView().invokeOperation("refresh");
        }
        // Refresh and the backflush message run only when the audit result reports successful
        // validation. A null result or a null validate result skips both.
        if ("audit".equals(e.getOperateKey()) && e.getOperationResult() != null && e.getOperationResult().getValidateResult() != null
            && e.getOperationResult().getValidateResult().isSuccess()) {
            FormOperate formOperate = (FormOperate) e.getSource();
            // The audit operation can leave a "backflushInfo" text in its option, and it is shown
            // as a tip only when it is non-empty.
            String backflushInfo = formOperate.getOption().getVariableValue("backflushInfo", "");
            if (StringUtils.isNotEmpty(backflushInfo)) {
                getView().showTipNotification(backflushInfo);
            }
            getView().invokeOperation("refresh");
        }
        if ("chargeagainst".equals(e.getOperateKey())) {
            // The bills are reloaded after the operation, including each entry's manuentryid,
            // which is later used as the order entry id.
            Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
            QFilter qFilter = new QFilter("id", "in", primaryKeyValues);
            List<Long> manuentryids = new ArrayList<>();
            DynamicObject[] load = BusinessDataServiceHelper.load("im_mdc_omcmplinbill",
                "billno,billstatus,billentry.entryreqorg,billentry.manuentryid", new QFilter[] {qFilter});
            // Entry ids are collected only when exactly one bill loads. With several selected
            // bills the list stays empty and no recalculation happens.
            if (load != null && load.length == 1) {
                DynamicObjectCollection billentry = load[0].getDynamicObjectCollection("billentry");
                for (DynamicObject dynamicObject : billentry) {
                    long manuentryid = dynamicObject.getLong("manuentryid");
                    manuentryids.add(manuentryid);
                }
            }
            if (CollectionUtils.isNotEmpty(manuentryids)) {
                aculUseQtyByOrderEntryId(manuentryids);
            }
        }
    }

    /**
     * 重新计算计划订单已使用数量
     *
     * @param orderEntryIdList
     */
    private void aculUseQtyByOrderEntryId(List<Long> orderEntryIdList) {
        // Recalculation always targets the "om_mftorder" order entity name.
        batchCulUseQtyByOrderEntryId(orderEntryIdList, "om_mftorder");
    }

    /**
     * For each order whose orderentryid is in the list, every stock entry gets wipqty =
     * actissueqty + feedingqty - rejectedqty - useQty, where useQty comes from culUseQty. Each
     * changed order is saved once. For example, actissueqty 120, feedingqty 10, rejectedqty 5 and
     * a computed useQty of 150 give wipqty -25.
     */
    private void batchCulUseQtyByOrderEntryId(List<Long> orderEntryIdList, String orderName) {
        QFilter qf = new QFilter("orderentryid", "in", orderEntryIdList);
        // The entity name is derived from orderName through EntityNameUtils. The field list covers
        // the stock-entry quantities and the routing keys (processseq, oprno) that the
        // use-quantity rules read.
        DynamicObject[] stockDymList =
            BusinessDataServiceHelper.load(EntityNameUtils.getEntityName(0, 1, orderName), "transactiontypeid,orderentryid,baseqty,"
                + "stockentry,stockentry.demandqty,stockentry.wipqty," + "stockentry.useqty,stockentry.iscannegative,stockentry.qtytype,"
                + "stockentry.actissueqty,stockentry.feedingqty," + "stockentry.rejectedqty,stockentry.processseq,stockentry.oprno,"
                + "stockentry.materialunitid", new QFilter[] {qf});
        if (stockDymList == null) {
            return;
        }
        List<DynamicObject> updateStockDymList = new ArrayList<>(orderEntryIdList.size());
        // The id set keeps an order from being added twice when several of its stock entries
        // change.
        Set<Long> updateStockIDSet = new HashSet<>(orderEntryIdList.size());
        for (int i = 0; i < stockDymList.length; i++) {
            DynamicObject stockDy = stockDymList[i];
            DynamicObjectCollection stockEntryDym = stockDy.getDynamicObjectCollection("stockentry");
            if (stockEntryDym == null || stockEntryDym.isEmpty()) {
                continue;
            }
            for (int j = 0; j < stockEntryDym.size(); j++) {
                DynamicObject stockEntry = stockEntryDym.get(j);
                BigDecimal actissueQty = stockEntry.getBigDecimal("actissueqty");
                BigDecimal feedingQty = stockEntry.getBigDecimal("feedingqty");
                BigDecimal rejectedQty = stockEntry.getBigDecimal("rejectedqty");
                BigDecimal oldwipqty = stockEntry.getBigDecimal("wipqty");
                BigDecimal olduseqty = stockEntry.getBigDecimal("useqty");
                BigDecimal outsQty = actissueQty.add(feedingQty).subtract(rejectedQty);
                // A missing old wipqty or useqty is treated as zero, so the change check below can
                // still compare it.
                if (oldwipqty == null) {
                    oldwipqty = BigDecimal.ZERO;
                }
                if (olduseqty == null) {
                    olduseqty = BigDecimal.ZERO;
                }
                //资材移动类型解析
                DynamicObject transactionType = stockDymList[i].getDynamicObject("transactiontypeid");
                // The order entry's primary key is passed as a plain Object, and every lookup
                // further down filters by it.
                BigDecimal useQty =
                    this.culUseQty(stockEntry, stockDymList[i].getDynamicObject("orderentryid").getPkValue(), transactionType, orderName);
                BigDecimal newWipQty = outsQty.subtract(useQty);
                //如果相等就不计算,避免从查询处计算完成后再去更新
                if (oldwipqty.compareTo(newWipQty) == 0 && olduseqty.compareTo(useQty) == 0) {
                    continue;
                }
                stockEntry.set("wipqty", newWipQty);
                stockEntry.set("useqty", useQty);
                // Both quantities are rounded to the unit's precision after they are set, so the
                // saved values follow the unit's rounding rules.
                caleQtyPrecision(stockEntry, "materialunitid", "wipqty", "useqty");
                if (!updateStockIDSet.contains(stockDy.getLong("id"))) {
                    updateStockDymList.add(stockDy);
                    updateStockIDSet.add(stockDy.getLong("id"));
                }

            }
        }

        if (!updateStockDymList.isEmpty()) {
            // Only orders with at least one changed stock entry are written, and they are written
            // in a single batch update.
            SaveServiceHelper.update(updateStockDymList.toArray(new DynamicObject[updateStockDymList.size()]));
        }
    }

    /**
     * Each named quantity field is rounded to the scale in the unit's "precision" field. The
     * rounding mode comes from PrecisionAccountEnum, mapped from "precisionaccount". For example,
     * precision 2 turns 12.34567 into a two-decimal value. Fields that are null are skipped, and
     * so is the whole step when no unit resolves.
     */
    private void caleQtyPrecision(DynamicObject dynamicObject, String unitKey, String... qtyFieldKeys) {
        for (String qtyKey : qtyFieldKeys) {
            BigDecimal srcQty = dynamicObject.getBigDecimal(qtyKey);
            if (srcQty == null) {
                continue;
            }
            Object unitObj = dynamicObject.getDynamicObject(unitKey);
            DynamicObject unit = null;
            if (unitObj instanceof DynamicObject) {
                unit = (DynamicObject) unitObj;
            } else if (unitObj instanceof Long) {
                Long unitL = (Long) unitObj;
                QFilter qfilters = new QFilter("id", "=", unitL);
                // When the unit is only an id, it is read from the cache with just the fields the
                // rounding needs.
                unit = BusinessDataServiceHelper.loadSingleFromCache("bd_measureunits", "id,precision,precisionaccount", qfilters.toArray());
            }
            if (unit != null) {
                BigDecimal precisQty = srcQty.setScale(unit.getInt("precision"), PrecisionAccountEnum.getEnumByVal(unit.getInt("precisionaccount")));
                dynamicObject.set(qtyKey, precisQty);
            }
        }
    }

    /**
     * 根据使用类型计算已使用数量
     *
     * @param stockEntry
     * @param orderEntryId
     * @param transactiontype
     * @return
     */
    public BigDecimal culUseQty(DynamicObject stockEntry, Object orderEntryId, DynamicObject transactiontype, String orderName) {
        // An entry flagged iscannegative always counts as zero used. The deduction code then picks
        // the rule: "A" for warehoused quantity, "B" for reported quantity, and anything else
        // gives zero.
        if (stockEntry.getBoolean("iscannegative")) {
            return BigDecimal.ZERO;
        }
        String deduction = transactiontype.getString("deduction");
        if ("A".equals(deduction)) {
            return aculUseQtyA(stockEntry, orderEntryId, orderName);
        } else if ("B".equals(deduction)) {
            return aculUseQtyB(stockEntry, orderEntryId, transactiontype, orderName);
        }
        return BigDecimal.ZERO;
    }

    /**
     * A-按照入库数量按比例投料
     */
    public BigDecimal aculUseQtyA(DynamicObject stockEntry, Object orderEntryId, String orderName) {
        // The order entry's quantities are looked up once. When the order entry is not found,
        // usage is zero.
        Map<String, Object> orderMap = getOrderQtyMap(orderEntryId, orderName);
        if (orderMap.isEmpty()) {
            return BigDecimal.ZERO;
        }
        BigDecimal orderBaseQty = BigDecimal.ONE;
        BigDecimal stockqty = BigDecimal.ZERO;

        BigDecimal quainwaqty = (BigDecimal) orderMap.get("quainwaqty");
        BigDecimal unquainwaqty = (BigDecimal) orderMap.get("unquainwaqty");
        BigDecimal scrinwaqty = (BigDecimal) orderMap.get("scrinwaqty");

        // The stock quantity is the sum of the qualified, unqualified and scrapped in-warehouse
        // quantities.
        stockqty = quainwaqty.add(unquainwaqty).add(scrinwaqty);
        orderBaseQty = (BigDecimal) orderMap.get("baseqty");

        String qtytype = stockEntry.getString("qtytype");
        BigDecimal useQty = BigDecimal.ZERO;
        if (orderBaseQty.compareTo(BigDecimal.ZERO) == 0) {
            orderBaseQty = BigDecimal.ONE;
        }
        // For types A and C the usage is proportional. Example: in-warehouse 60+10+5=75, demandqty
        // 200 and baseqty 100 give 75*200/100 = 150, at scale 8 with rounding mode 4 (half-up).
        if ("A".equals(qtytype) || "C".equals(qtytype)) {
            BigDecimal demandBaseQty = stockEntry.getBigDecimal("demandqty");
            //库存基本数量 * 要求基本数量 / 订单基本数量。如果订单基本数量是0，按照1计算
            useQty = stockqty.multiply(demandBaseQty).divide(orderBaseQty, 8, 4);
        }
        // Type B is all-or-nothing. The full demandqty is used once the stock quantity reaches the
        // order base quantity: 75 against 100 gives zero, and 100 gives demandqty.
        if ("B".equals(qtytype)) {
            if (stockqty.compareTo(orderBaseQty) >= 0) {
                useQty = stockEntry.getBigDecimal("demandqty");
            } else {
                useQty = BigDecimal.ZERO;
            }
        }
        return useQty;
    }

    /**
     * The quantities of the order tree entry whose id equals orderEntryId are read into a map. The
     * map is empty when no row matches, and if several rows match, the last one wins.
     */
    private Map<String, Object> getOrderQtyMap(Object orderEntryId, String orderName) {
        //获取计划订单
        String orderKeys = String.valueOf(orderEntryId) + orderName;
        Map<String, Object> dataMap = new HashMap<>(16);
        QFilter qfilter = new QFilter("treeentryentity.id", "=", orderEntryId);
        try (DataSet ds =
            QueryServiceHelper.queryDataSet("mmc-StockCulUtils-getOrderQtyMap", orderName, "treeentryentity.baseqty baseqty ,"
                + "treeentryentity.qty qty,treeentryentity.reportqty reportqty,treeentryentity.quainwaqty quainwaqty,"
                + "treeentryentity.unquainwaqty unquainwaqty ,treeentryentity.scrinwaqty scrinwaqty ", new QFilter[] {qfilter}, "")) {
            while (ds.hasNext()) {
                Row dsRow = ds.next();
                // A value whose string form is "0E-10" (zero at scale 10) is stored as
                // BigDecimal.ZERO. Other values are kept as returned.
                dataMap.put("baseqty", "0E-10".equals(dsRow.getString("baseqty")) ? BigDecimal.ZERO : dsRow.getBigDecimal("baseqty"));
                dataMap.put("quainwaqty", "0E-10".equals(dsRow.getString("quainwaqty")) ? BigDecimal.ZERO : dsRow.getBigDecimal("quainwaqty"));
                dataMap.put("unquainwaqty", "0E-10".equals(dsRow.getString("unquainwaqty")) ? BigDecimal.ZERO : dsRow.getBigDecimal("unquainwaqty"));
                dataMap.put("scrinwaqty", "0E-10".equals(dsRow.getString("scrinwaqty")) ? BigDecimal.ZERO : dsRow.getBigDecimal("scrinwaqty"));
                dataMap.put("qty", "0E-10".equals(dsRow.getString("qty")) ? BigDecimal.ZERO : dsRow.getBigDecimal("qty"));
                dataMap.put("reportqty", "0E-10".equals(dsRow.getString("reportqty")) ? BigDecimal.ZERO : dsRow.getBigDecimal("reportqty"));
            }
        }
        return dataMap;
    }

    /**
     * B - 按照汇报完成数量比例投料
     *
     * @param stockEntry
     * @param orderEntryId
     * @param transactiontype
     * @return
     */
    public BigDecimal aculUseQtyB(DynamicObject stockEntry, Object orderEntryId, DynamicObject transactiontype, String orderName) {
        BigDecimal useQty = BigDecimal.ZERO;
        // Transaction types flagged isprocedure work per operation through aculUseQtyC. All others
        // use the order-level reported quantity.
        if (transactiontype.getBoolean("isprocedure")) {
            useQty = aculUseQtyC(stockEntry, orderEntryId, orderName);
        } else {
            Map<String, Object> orderMap = getOrderQtyMap(orderEntryId, orderName);
            if (orderMap.isEmpty()) {
                return BigDecimal.ZERO;
            }
            BigDecimal orderBaseQty = BigDecimal.ONE;
            BigDecimal reportQty = BigDecimal.ZERO;
            // This rule divides by the planned "qty", not by "baseqty". A zero planned quantity is
            // replaced by one so the division below cannot fail.
            orderBaseQty = (BigDecimal) orderMap.get("qty");
            reportQty = (BigDecimal) orderMap.get("reportqty");
            if (orderBaseQty.compareTo(BigDecimal.ZERO) == 0) {
                orderBaseQty = BigDecimal.ONE;
            }

            BigDecimal demandBaseQty = stockEntry.getBigDecimal("demandqty");
            String qtytype = stockEntry.getString("qtytype");
            if ("A".equals(qtytype) || "C".equals(qtytype)) {
                // 用量基数 = 库存地点的用量基数 * 计划订单的汇报完成基本数量 / 计划订单的计划数量
                useQty = reportQty.multiply(demandBaseQty).divide(orderBaseQty, 8, 4);
            }

            if ("B".equals(qtytype)) {
                // Type B uses the full demand once the reported quantity reaches the planned
                // quantity, and zero otherwise.
                if (reportQty.compareTo(orderBaseQty) >= 0) {
                    useQty = demandBaseQty;
                } else {
                    useQty = BigDecimal.ZERO;
                }
            }
        }
        return useQty;
    }

    /**
     * C-来源于计划工单-完成数量-作业计划分层完成数量
     *
     * @param stockEntry
     * @param orderEntryId
     */
    public BigDecimal aculUseQtyC(DynamicObject stockEntry, Object orderEntryId, String orderName) {
        BigDecimal useQty = BigDecimal.ZERO;
        BigDecimal demandBaseQty = stockEntry.getBigDecimal("demandqty");
        // A missing record means usage stays zero. Otherwise its operation rows are matched
        // against the stock entry's processseq (as oprparent) and oprno.
        DynamicObject manftechDym = getManufTechDy(orderEntryId, orderName);
        if (manftechDym == null) {
            return useQty;
        }
        String processseq = stockEntry.getString("processseq");
        String oprno = stockEntry.getString("oprno");
        DynamicObjectCollection workPlanEntrys = manftechDym.getDynamicObjectCollection("oprentryentity");
        for (DynamicObject workPlanEntry : workPlanEntrys) {
            // The loop does not stop at a match, so if several rows match, the last one sets the
            // result. When nothing matches, usage stays zero.
            if (processseq.equals(workPlanEntry.getString("oprparent")) && oprno.equals(workPlanEntry.getString("oprno"))) {
                // 用量基数 = 库存地点的用量基数 * 作业计划的汇报完成基本数量 / 计划订单的基本数量
                BigDecimal orderBaseQty = getOrderBaseQty(orderEntryId, orderName);
                BigDecimal oprtotalReportQty = workPlanEntry.getBigDecimal("oprtotalreportbaseqty");
                String qtytype = stockEntry.getString("qtytype");
                if ("A".equals(qtytype) || "C".equals(qtytype)) {
                    useQty = oprtotalReportQty.multiply(demandBaseQty).divide(orderBaseQty, 8, 4);
                }
                if ("B".equals(qtytype)) {
                    // For type B the operation's reported base quantity must reach the order base
                    // quantity before the full demandqty counts.
                    if (oprtotalReportQty.compareTo(orderBaseQty) >= 0) {
                        useQty = demandBaseQty;
                    } else {
                        useQty = BigDecimal.ZERO;
                    }
                }
            }
        }
        return useQty;
    }

    /**
     * 根据订单id获取主数据
     *
     * @param orderEntryId
     * @return
     */
    private DynamicObject getManufTechDy(Object orderEntryId, String orderName) {
        // The map is created anew on every call, so the lookup below always misses and a fresh
        // single record is loaded each time.
        String orderKeys = String.valueOf(orderEntryId) + orderName;
        Map<String, DynamicObject> techMap = new HashMap<String, DynamicObject>();
        DynamicObject manftechDym = techMap.get(orderKeys);
        if (manftechDym == null) {
            QFilter filter = new QFilter("mftentryseq", "=", orderEntryId);
            // The record is found by mftentryseq equal to the order entry id. It carries the
            // per-operation reported quantities and keys that aculUseQtyC matches on.
            manftechDym = BusinessDataServiceHelper.loadSingle(EntityNameUtils.getEntityName(0, 2, orderName), "baseqty,"
                + "oprentryentity.oprtotalreportqty,oprentryentity.oprtotalreportbaseqty," + "oprentryentity.oprparent,oprentryentity.oprno", new QFilter[] {
                filter});
            techMap.put(orderKeys, manftechDym);
        }
        return manftechDym;
    }

    /**
     * 获取订单基本数量
     */
    public BigDecimal getOrderBaseQty(Object orderEntryId, String orderName) {
        // The result is one when the order entry is not found or its baseqty is zero, so callers
        // can divide by it directly.
        Map<String, Object> orderMap = getOrderQtyMap(orderEntryId, orderName);
        if (orderMap.isEmpty()) {
            return BigDecimal.ONE;
        }
        BigDecimal orderBaseQty = BigDecimal.ONE;
        orderBaseQty = (BigDecimal) orderMap.get("baseqty");
        if (orderBaseQty.compareTo(BigDecimal.ZERO) == 0) {
            orderBaseQty = BigDecimal.ONE;
        }
        return orderBaseQty;
    }

    /**
     * The backflush form opens in a new main tab in edit status. It receives the bill numbers, the
     * production organization id and this bill's entity name as custom parameters.
     */
    private BillShowParameter createAddNewBillShowParam(List<String> billnos, Object pkID) {
        BillShowParameter showParameter = new BillShowParameter();

        showParameter.setFormId("im_mdc_ombackflushform");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setCustomParam("bfBillnosList", billnos);
        showParameter.setCustomParam("productionOrg", pkID);
        showParameter.setCustomParam("billType", "im_mdc_omcmplinbill");

        return showParameter;
    }
}
