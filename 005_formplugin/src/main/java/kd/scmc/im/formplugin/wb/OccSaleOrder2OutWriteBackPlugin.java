/*
 * Keeps sale orders in step with the outbound bills pushed from them. On unaudit, the excess check
 * stops the operation when a delivery record for the same order and outbound row already has
 * status C or D. After audit, unaudit or cancel, each sale order is reloaded, its bill status is
 * recomputed from summed outbound and approved quantities, and its sign status is set by
 * operation. When the order's rows come from another sale order in purchase-sale mode G, outbound
 * totals are also rolled up onto that source order's rows. All changed orders are saved in one
 * batch call.
 */
package kd.scmc.im.formplugin.wb;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @description 出库单审核，反审核，作废时合单回写销售订单
 */
public class OccSaleOrder2OutWriteBackPlugin extends AbstractWriteBackPlugIn {

    private static final String ITEMENTRY = "itementry";
    private static final String OCBSOC_SALEORDER = "ocbsoc_saleorder";
    private static final String APPROVEBASEQTY = "approvebaseqty";
    private static final String TOTALOUTSTOCKBASEQTY = "totaloutstockbaseqty";
    private static final String TOTALINSTOCKBASEQTY = "totalinstockbaseqty";
    private static final String TOTALSIGNEDBASEQTY = "totalsignedbaseqty";
    private static final String SIGNSTATUS = "signstatus";
    private static final String BILLSTATUS = "billstatus";
    private static final String SRCBILLENTITY = "srcbillentity";
    private static final String SRCBILLENTRYID = "srcbillentryid";
    private static final String SRCBILLID = "srcbillid";
    private static final String ENTRYCLOSESTATUS = "entryclosestatus";
    private static final String DELIVERYDETAIL_MAINBILLID = "deliverydetail.mainbillid";
    private static final String PURSALEMODEL = "pursalemodel";

    @Override
    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
        super.beforeReadSourceBill(e);
        // Adds the quantity, status and source-link fields for sale order sources; other source
        // types are read unchanged.
        if (OCBSOC_SALEORDER.equals(e.getSrcMainType().getName())) {
            e.getFieldKeys().add(APPROVEBASEQTY);
            e.getFieldKeys().add(TOTALOUTSTOCKBASEQTY);
            e.getFieldKeys().add(TOTALSIGNEDBASEQTY);
            e.getFieldKeys().add(SIGNSTATUS);
            e.getFieldKeys().add(BILLSTATUS);
            e.getFieldKeys().add(SRCBILLENTRYID);
            e.getFieldKeys().add(SRCBILLENTITY);
            e.getFieldKeys().add(SRCBILLID);
        }
    }

    /**
     * 出库单反审核时的超量检查：
     * 若该销售订单对应的交货单已全部或部分签收（单据状态为C或D），反审核不可进行。
     * @param e
     */
    @Override
    public void afterExcessCheck(AfterExcessCheckEventArgs e) {
        super.afterExcessCheck(e);
        String opType = getOpType();
        BillEntityType srcSubMainType = e.getSrcSubMainType();
        if (OCBSOC_SALEORDER.equals(srcSubMainType.getName()) && opType.equalsIgnoreCase("unaudit")) {
            DynamicObject srcActiveRow = e.getSrcActiveRow();
            DynamicObject targetActiveRow = e.getTargetActiveRow();
            // The active source row is an item row, and two getParent steps climb to the order
            // header whose primary key filters the delivery records.
            DynamicObject saleOrder = (DynamicObject) ((DynamicObject) srcActiveRow.getParent()).getParent();
            QFilter qFilter = new QFilter(DELIVERYDETAIL_MAINBILLID, "=", saleOrder.getPkValue());
            qFilter.and("deliverydetail.mainbillentity", "=", OCBSOC_SALEORDER);
            // Matching the outbound row's key against the delivery detail's source entry id limits
            // the check to records made from this outbound row, not to the whole order.
            qFilter.and("deliverydetail.srcbillentryid", "=", targetActiveRow.getPkValue());
            qFilter.and("billstatus", "in", new String[]{"C", "D"});
            boolean exists = QueryServiceHelper.exists("ocbsoc_delivery_record", qFilter.toArray());
            if (exists) {
                e.setExcess(true);
                e.setMessage(ResManager.loadKDString("出库已签收，不允许反审核。", "OccSaleOrder2OutWriteBackPlugin_0", "scmc-im-formplugin",
                        new Object[0]));
            }

        }
    }

    /**
     * 出库单审核、反审核、作废后，重新计算销售订单的单据状态和签收状态并合单保存；
     * 分录来源为销售订单且来源订单为模式G时，同步汇总更新来源订单分录的出库数量及状态。
     * @param e
     */
    @Override
    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
        super.afterSaveSourceBill(e);
        BillEntityType srcSubMainType = e.getSrcSubMainType();
        String opType = getOpType();
        if (OCBSOC_SALEORDER.equals(srcSubMainType.getName())
                &&
                (opType.equalsIgnoreCase("audit") || opType.equalsIgnoreCase("unaudit") || "cancel".equalsIgnoreCase(opType))) {
            DynamicObject[] srcDataEntities = e.getSrcDataEntities();
            List<DynamicObject> saveValue = new ArrayList<>(16);
            for (DynamicObject srcDataEntity : srcDataEntities) {
                // Each order is reloaded by primary key. From here on, the reloaded object, not
                // the event entity, is what gets changed and saved.
                srcDataEntity = BusinessDataServiceHelper.loadSingle(srcDataEntity.getPkValue(),
                        MetadataServiceHelper.getDataEntityType(OCBSOC_SALEORDER));
                String billStatus = getBillstatus(srcDataEntity);
                srcDataEntity.set(BILLSTATUS, billStatus);
                String signStatus = "";
                if (opType.equalsIgnoreCase("audit")) {
                    signStatus = getSignstatus();
                } else if (opType.equalsIgnoreCase("unaudit")) {
                    signStatus = getUnAuditSignStatus(srcDataEntity);
                }
                // Cancel leaves signStatus empty, so the order keeps its stored sign status. A
                // mode G source order then receives that stored value as well.
                if (StringUtils.isEmpty(signStatus)) {
                    signStatus = srcDataEntity.getString(SIGNSTATUS);
                }
                srcDataEntity.set(SIGNSTATUS, signStatus);
                saveValue.add(srcDataEntity);
                // Source orders updated through this order are saved in the same batch as the
                // order itself.
                saveValue.addAll(setTotalStockBaseQty(srcDataEntity, signStatus));
            }
            DynamicObject[] saveValues = saveValue.toArray(new DynamicObject[saveValue.size()]);
            SaveServiceHelper.save(saveValues);
        }
    }

    private List<DynamicObject> setTotalStockBaseQty(DynamicObject srcDataEntity, String signstatus) {

        List<DynamicObject> updateList = new ArrayList<>(16);
        DynamicObjectCollection itemEntrys = srcDataEntity.getDynamicObjectCollection(ITEMENTRY);
        // With no rows, the empty collection itself is returned, so the caller adds nothing.
        if (CollectionUtils.isEmpty(itemEntrys)) {
            return itemEntrys;
        }
        DynamicObject dynObj = itemEntrys.get(0).getDynamicObject(SRCBILLENTITY);
        // Only the first row's source entity decides for the whole order. The comparison is
        // against that entity's primary key value.
        if (dynObj != null && OCBSOC_SALEORDER.equals(dynObj.getPkValue())) {
            // Rows are grouped by source entry id, so each source order row can fetch all rows
            // that point at it.
            Map<Long, List<DynamicObject>> itemEntryMap = itemEntrys.stream().collect(
                    Collectors.groupingBy(obj -> obj.getLong(SRCBILLENTRYID))
            );
            // 来源订单id
            Set<Long> srcBillIdSet = itemEntrys.stream().map(obj -> obj.getLong(SRCBILLID)).collect(
                    Collectors.toSet());
            DynamicObject[] saleOrderDynObjs = BusinessDataServiceHelper.load(srcBillIdSet.toArray(), MetadataServiceHelper.getDataEntityType(OCBSOC_SALEORDER));
            for (DynamicObject saleOrderDynObj : saleOrderDynObjs) {
                String pursaleModel = saleOrderDynObj.getString(PURSALEMODEL);
                // 只有模式G才处理
                if (!"G".equals(pursaleModel)) {
                    continue;
                }
                DynamicObjectCollection orderEntryColl = saleOrderDynObj.getDynamicObjectCollection(ITEMENTRY);
                boolean isSave = false;
                for (DynamicObject entryDynObj : orderEntryColl) {
                    long entryId = entryDynObj.getLong("id");
                    // 填充出库数量
                    List<DynamicObject> list = itemEntryMap.get(entryId);
                    if (CollectionUtils.isEmpty(list)) {
                        continue;
                    }
                    // The source row's outbound quantity is replaced by the sum of its linked
                    // rows, not added to. Linked rows with 3 and 4 set it to 7; source rows with
                    // no linked rows keep their value.
                    BigDecimal allStockBaseQty = list.stream().map(m -> m.getBigDecimal(TOTALOUTSTOCKBASEQTY)).reduce(BigDecimal.ZERO, BigDecimal::add);
                    entryDynObj.set(TOTALOUTSTOCKBASEQTY, allStockBaseQty);
                    isSave = true;
                }
                // A source order is saved only if at least one of its rows was updated. Its sign
                // status copies the status just chosen for the current order.
                if (isSave) {
                    String billStatus = getBillstatus(saleOrderDynObj);
                    saleOrderDynObj.set(BILLSTATUS, billStatus);
                    saleOrderDynObj.set(SIGNSTATUS, signstatus);
                    updateList.add(saleOrderDynObj);
                }
            }
        }
        return updateList;
    }

    private String getBillstatus(DynamicObject srcDataEntity) {
        DynamicObjectCollection itemEntrys = srcDataEntity.getDynamicObjectCollection(ITEMENTRY);
        // The sum covers every row, combination parents included; only the per-row check below
        // leaves parents out.
        BigDecimal allstockSum = itemEntrys.stream().map(m -> m.getBigDecimal(TOTALOUTSTOCKBASEQTY)).reduce(BigDecimal.ZERO, BigDecimal::add);
        String billStatus;
        if (allstockSum.compareTo(BigDecimal.ZERO) > 0) {
            // 必须是简单物料，或者是组合件子件行，且行关闭状态必须是未关闭。 出库在组合件上无状态。
            long count = itemEntrys.stream().filter(m -> ((m.getLong("combinationid_id") == 0L)
                    || (m.getLong("combineparentid") > 0L))
                    && m.getBigDecimal(APPROVEBASEQTY).compareTo(m.getBigDecimal(TOTALOUTSTOCKBASEQTY)) > 0
                    && m.getString(ENTRYCLOSESTATUS).equals("A")).count();
            // Example: one open simple row with approved 10 and out 4 gives count 1, so the status
            // is D. Once out reaches 10 no row qualifies, so it is E. A zero total outbound gives
            // C whatever the approvals are.
            billStatus = count > 0 ? "D" : "E";
        } else {
            billStatus = "C";
        }
        return billStatus;
    }

    /**
     * 审核时签收状态固定为B。
     */
    private String getSignstatus() {
        return "B";
    }

    /**
     * 反审核时按分录重新计算签收状态：
     * A: 出库数量合计为0
     * B: 存在入库数量小于出库数量的分录
     * C: 其余情况
     * @param srcDataEntity
     */
    private String getUnAuditSignStatus(DynamicObject srcDataEntity) {
        DynamicObjectCollection itemEntries = srcDataEntity.getDynamicObjectCollection("itementry");

        // 出库数量
        BigDecimal sumOutStockBaseQty = itemEntries.stream()
                .map(m -> m.getBigDecimal(TOTALOUTSTOCKBASEQTY))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        // check入库数量<出库数量
        long cnt = itemEntries.stream().filter(m -> m.getBigDecimal(TOTALINSTOCKBASEQTY).compareTo(m.getBigDecimal(TOTALOUTSTOCKBASEQTY)) < 0).count();

        String signStatus;
        // Example: rows with out 5 and in 5, and out 3 and in 1, sum to 8 with one row short, so
        // the status is B. With in 3 on the second row it would be C.
        if (sumOutStockBaseQty.compareTo(BigDecimal.ZERO) == 0) {
            // 未签收
            signStatus = "A";
        } else if (cnt > 0) {
            // 部分签收
            signStatus = "B";
        } else {
            signStatus = "C";
        }
        return signStatus;
    }


}
