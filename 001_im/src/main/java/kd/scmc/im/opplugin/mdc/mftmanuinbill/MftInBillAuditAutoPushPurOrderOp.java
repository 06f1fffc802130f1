/*
 * After an audit, asks the mmc sfc MftOrderTechnicsService to create purchase orders for received
 * quantity on production orders whose transaction type has isinnerprocess set, then updates order
 * book dates through OmOrderBookDateHelper. onPreparePropertys loads the fields read later.
 * afterExecuteOperationTransaction collects the source order ids of all non-return bills and reads
 * isinnerprocess for those orders in one query. It then sums baseqty per source entry of
 * qualifying orders and sends the whole map in a single service call.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.common.mdc.helper.OmOrderBookDateHelper;

/**
 * @description 生产入库单 审核后按需自动（下推）采购订单 适用：工序委外（退单不走这里）
 * 
 */
public class MftInBillAuditAutoPushPurOrderOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds these fields to what the operation loads for each bill, so the values read in
        // afterExecuteOperationTransaction are present.
        e.getFieldKeys().add("bookdate");
        e.getFieldKeys().add("billentry.baseqty");
        e.getFieldKeys().add("billentry.manubillid");// 源单主键Id
        e.getFieldKeys().add("billentry.manuentryid");// 源分录ID
        e.getFieldKeys().add("billentry.producttype");// 产品类型
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // Any operation key other than audit leaves this handler with no effect.
        if ("audit".equals(operationKey)) {
            DynamicObject[] dataEntities = e.getDataEntities();
            Set<Long> manubillids = new HashSet<>(16);
            for (DynamicObject dataEntity : dataEntities) {
                String name = dataEntity.getDynamicObjectType().getName();
                // Return bills are skipped here and in the summing loop below, so they never add
                // to purchase quantities.
                if ("im_mdc_mftreturnbill".equals(name))
                    continue;

                DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("billentry");
                for (DynamicObject entry : entryColl) {
                    long manubillid = entry.getLong("manubillid");
                    manubillids.add(manubillid);
                }
            }
            // Maps order id to its flag. It stays empty when no bill has rows, and then no row
            // below qualifies.
            Map<Long, Boolean> mftOrderId_isinnerprocessMap = new HashMap<>(16);
            if (!manubillids.isEmpty()) {
                String algoKey = "query-pom_mftorder";
                String selects = "id,transactiontype.isinnerprocess";
                QFilter[] qfs = {new QFilter("id", "in", manubillids)};
                // Uses one query for all collected order ids, reading the flag through the order's
                // transaction type.
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "pom_mftorder", selects, qfs, null)) {
                    while (dataSet.hasNext()) {
                        Row next = dataSet.next();
                        mftOrderId_isinnerprocessMap.put(next.getLong("id"), next.getBoolean("transactiontype.isinnerprocess"));
                    }
                }
            }

            // 物料汇总-可下推采购订单的物料
            Map<Long, BigDecimal> manuentryid_baseQtyMap = new HashMap<>(16);
            for (DynamicObject dataEntity : dataEntities) {
                String name = dataEntity.getDynamicObjectType().getName();
                if ("im_mdc_mftreturnbill".equals(name))
                    continue;

                DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("billentry");
                for (DynamicObject entry : entryColl) {
                    long manubillid = entry.getLong("manubillid");
                    Boolean isinnerprocess = mftOrderId_isinnerprocessMap.get(manubillid);
                    // Boolean.TRUE.equals treats a missing order or a null flag as false, so such
                    // rows are left out.
                    if (Boolean.TRUE.equals(isinnerprocess)) {
                        long manuentryid = entry.getLong("manuentryid");
                        BigDecimal baseQty = entry.getBigDecimal("baseqty");
                        // Quantities on the same order entry add up across rows and bills, so rows
                        // of 3 and 2 on one entry give 5.
                        BigDecimal baseSumQty = manuentryid_baseQtyMap.get(manuentryid);
                        if (baseSumQty == null) {
                            manuentryid_baseQtyMap.put(manuentryid, baseQty);
                        } else {
                            manuentryid_baseQtyMap.put(manuentryid, baseSumQty.add(baseQty));
                        }
                    }
                }
            }
            // The service is called only when at least one row qualified, and then once for the
            // whole batch.
            if (!manuentryid_baseQtyMap.isEmpty()) {
                DispatchServiceHelper.invokeBizService("mmc", "sfc", "MftOrderTechnicsService", "createOmPurOrderBill", new Object[] {manuentryid_baseQtyMap});
            }
            // Runs on every audit, whether or not a purchase order was requested, and receives all
            // audited bills including return bills.
            OmOrderBookDateHelper helper = new OmOrderBookDateHelper(dataEntities, "pom_mftorder", "billentry", "manubillid", "manuentryid");
            helper.updateOrderBookDateByBizBill();
        }
    }
}
