/*
 * Writes sign-off results back to delivery records and sale orders after a downstream bill's
 * audit, unaudit or cancel. Before the source bill is read, it adds the quantity and status fields
 * it needs to the read. After source bills are saved, it reloads them, recomputes statuses from
 * summed base quantities and saves the changed objects in one batch. For delivery records, the
 * serial-number sign flag on sub-entries is set on those same objects before that save, so both
 * updates are written together. Sale orders are handled only on audit and unaudit.
 */
package kd.scmc.im.formplugin.wb;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 销售签收单 下推 出库单回写插件
 */
public class OccDeliveryRecord2OutWriteBackPlugin extends AbstractWriteBackPlugIn {

    private static final String SOURCEENTITY = "ocbsoc_delivery_record";
    private static final String SOURCESALEENTITY = "ocbsoc_saleorder";

    @Override
    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
        super.beforeReadSourceBill(e);
        // Each branch adds the fields that this source type's write-back reads, chosen by the
        // source main entity name.
        if(SOURCEENTITY.equals(e.getSrcMainType().getName())){
            e.getFieldKeys().add("sumpurinbaseqty");
            e.getFieldKeys().add("closestatus");
            e.getFieldKeys().add("signstatus");
            e.getFieldKeys().add("billstatus");
        }
        if(SOURCESALEENTITY.equals(e.getSrcMainType().getName())){
            e.getFieldKeys().add("approvebaseqty");
            e.getFieldKeys().add("totalinstockbaseqty");
            e.getFieldKeys().add("signstatus");
            e.getFieldKeys().add("billstatus");
        }
    }

    @Override
    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {

        BillEntityType srcSubMainType = e.getSrcSubMainType();
        String opType = this.getOpType();
        List<DynamicObject> saveValue = new ArrayList<>(16);
        // Cancel is accepted here but not in the sale order branch below, so a cancel leaves sale
        // order statuses alone in this plugin.
        if(SOURCEENTITY.equals(srcSubMainType.getName())
                && ((opType.equalsIgnoreCase("audit") || opType.equalsIgnoreCase("unaudit") || "cancel".equalsIgnoreCase(opType)))){
            DynamicObject[] srcDataEntities = e.getSrcDataEntities();
            // The reloaded records are the objects that get modified and saved. The event entities
            // are still used for their primary keys and for closestatus.
            Map<Object, DynamicObject> deliveryRecordMap = querySrcData(srcDataEntities, SOURCEENTITY);
            saveValue = this.getDeliveryRecSaveValues(deliveryRecordMap, srcDataEntities);
            Set<Long> deliveryIdSet = Arrays.asList(srcDataEntities).stream().map(m -> m.getLong("id")).collect(Collectors.toSet());
            boolean isAudit = opType.equalsIgnoreCase("audit");
            // Must run before the save at the end of this method, because it changes the record
            // objects already held in saveValue instead of returning new ones.
            setDeliverySubEntrySignValue(saveValue, deliveryIdSet, isAudit);
        }
        if(SOURCESALEENTITY.equals(srcSubMainType.getName())
                && (opType.equalsIgnoreCase("audit") || opType.equalsIgnoreCase("unaudit"))){
            DynamicObject[] srcDataEntities = e.getSrcDataEntities();
            Map<Object, DynamicObject> saleOrderMap = querySrcData(srcDataEntities, SOURCESALEENTITY);
            // saveValue is replaced here. Since a source name matches at most one branch, the
            // delivery record list is never overwritten.
            saveValue = this.getSaleOrderSaveValues(saleOrderMap, srcDataEntities, opType);
        }
        // An empty list skips the save, for example when the source type or the operation is not
        // one handled above.
        if(saveValue != null && saveValue.size() > 0){
            DynamicObject[] saveValues = saveValue.toArray(new DynamicObject[saveValue.size()]);
            SaveServiceHelper.save(saveValues);
        }
    }

    /**
     * Duplicate primary keys collapse in the set, so each bill is loaded once; null input yields
     * an empty map. Callers use the primary-key keys to match event entities back to the loaded
     * records.
     */
    private Map<Object, DynamicObject> querySrcData(DynamicObject[] srcDataEntities, String sourceEntity) {
        if(srcDataEntities == null){
            return new HashMap<>(0);
        }
        Set<Object> srcPkValues = new HashSet<>(srcDataEntities.length);
        for (DynamicObject srcDataEntity : srcDataEntities) {
            srcPkValues.add(srcDataEntity.getPkValue());
        }
        Map<Object, DynamicObject> saleOrderMap = BusinessDataServiceHelper.loadFromCache(srcPkValues.toArray(), MetadataServiceHelper.getDataEntityType(sourceEntity));
        return saleOrderMap;
    }

    private List<DynamicObject> getDeliveryRecSaveValues(Map<Object, DynamicObject> deliveryRecordMap, DynamicObject[] srcDataEntities) {
        if (deliveryRecordMap == null || deliveryRecordMap.size() <= 0){
            return new ArrayList<>(0);
        }
        List<DynamicObject> saveValue = new ArrayList<>(deliveryRecordMap.size());
        for (DynamicObject srcEntity : srcDataEntities) {
            DynamicObject record = deliveryRecordMap.get(srcEntity.getPkValue());
            DynamicObjectCollection deliverydetails = record.getDynamicObjectCollection("deliverydetail");
            // Any positive total of received base quantity counts as signed. Details of 3 and 2
            // give 5, so the status becomes D or C; an all-zero total gives B and clears the
            // signer and sign time.
            BigDecimal allstockSum = deliverydetails.stream().map(m -> m.getBigDecimal("sumpurinbaseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            if(allstockSum.compareTo(BigDecimal.ZERO) > 0){
                if("A".equals(srcEntity.getString("closestatus"))){
                    // 交货单关闭状态-未关闭
                    record.set("billstatus", "D");
                }
                else {
                    // 交货单关闭状态-已关闭
                    record.set("billstatus", "C");
                }
                // The signer and time are stamped every time this branch runs. An unaudit or
                // cancel that still leaves a positive sum therefore restamps them with the current
                // user and time.
                record.set("signer", RequestContext.get().getUserId());
                record.set("signtime", TimeServiceHelper.now());
            } else {
                record.set("billstatus", "B");
                record.set("signer", null);
                record.set("signtime", null);
            }
            saveValue.add(record);
        }
        return saveValue;
    }

    private List<DynamicObject> getSaleOrderSaveValues(Map<Object, DynamicObject> saleOrderMap, DynamicObject[] srcDataEntities, String opType) {
        if (saleOrderMap == null || saleOrderMap.size() <= 0){
            return new ArrayList<>(0);
        }

        List<DynamicObject> saveValue = new ArrayList<>(saleOrderMap.size());
        for (DynamicObject srcEntity : srcDataEntities) {
            DynamicObject saleOrder = saleOrderMap.get(srcEntity.getPkValue());
            DynamicObjectCollection itementry = saleOrder.getDynamicObjectCollection("itementry");
            if(itementry == null || itementry.size() == 0){
                continue;
            }

            // Counts only simple items (no combination id) or combination children (positive
            // parent id) whose close status is A. Combination parent rows are left out.
            List<DynamicObject> itemEntryDynObjList = itementry
                    .stream()
                    .filter(m -> ((m.getLong("combinationid_id") == 0L) || (m.getLong("combineparentid") > 0L))
                            && m.getString("entryclosestatus").equals("A"))
                    .collect(Collectors.toList());
            BigDecimal totalInstockBaseQty = itemEntryDynObjList.stream().map(m -> m.getBigDecimal("totalinstockbaseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal totalApproveBaseQty = itemEntryDynObjList.stream().map(m -> m.getBigDecimal("approvebaseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal totalOutstockBaseQty = itemEntryDynObjList.stream().map(m -> m.getBigDecimal("totaloutstockbaseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);

            // The same row filter with close status B gathers closed rows. Their approved quantity
            // is not summed, because setStatus compares only inbound and outbound for them.
            List<DynamicObject> itemEntryDynObjList_Close = itementry
                    .stream()
                    .filter(m -> ((m.getLong("combinationid_id") == 0L) || (m.getLong("combineparentid") > 0L))
                            && m.getString("entryclosestatus").equals("B"))
                    .collect(Collectors.toList());
            BigDecimal totalInStockBaseQty_Close = itemEntryDynObjList_Close.stream().map(m -> m.getBigDecimal("totalinstockbaseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal totalOutStockBaseQty_Close = itemEntryDynObjList_Close.stream().map(m -> m.getBigDecimal("totaloutstockbaseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            setStatus(totalInstockBaseQty, totalOutstockBaseQty, totalApproveBaseQty, totalInStockBaseQty_Close, totalOutStockBaseQty_Close, saleOrder, opType);
            saveValue.add(saleOrder);
        }
        return saveValue;
    }

    private void setStatus(BigDecimal totalInstockBaseQty, BigDecimal totalOutstockBaseQty, BigDecimal totalApproveBaseQty
                        ,BigDecimal totalInStockBaseQty_Close, BigDecimal totalOutStockBaseQty_Close, DynamicObject saleOrder, String opType){
        // Despite the name, this is true when inbound is greater than or equal to outbound. Empty
        // row lists sum to zero and 0 >= 0 is true, so an order with no matching rows counts as
        // fully received.
        boolean inQty_LE_OutQty = totalInstockBaseQty.compareTo(totalOutstockBaseQty) >= 0; // 已完成
        boolean inQty_LE_OutQty_Close = totalInStockBaseQty_Close.compareTo(totalOutStockBaseQty_Close) >= 0;
        String signstatus = "";
        // Unaudit always sets B. Audit sets D only when both open and closed rows are fully
        // received, otherwise C. Example: open rows with in 5 and out 8 and closed rows with in 0
        // and out 0 give false and true, so the result is C.
        if(opType.equalsIgnoreCase("unaudit")){
            signstatus = "B"; // 部分签收
        } else {
            if(inQty_LE_OutQty && inQty_LE_OutQty_Close){
                signstatus = "D";
            } else {
                signstatus = "C";
            }
        }
        saleOrder.set("signstatus", signstatus);

        String billstatus = "";
        // The cases are checked in order. F applies when fully received. E applies when open
        // outbound equals open approved; compareTo is used, so 10 and 10.00 match. D applies when
        // outbound is positive but short of approved. In the example above, out 8 against approved
        // 10 gives D.
        if(inQty_LE_OutQty && inQty_LE_OutQty_Close){
            billstatus = "F";
        }
        else if(totalOutstockBaseQty.compareTo(totalApproveBaseQty) == 0){
            billstatus = "E";
        }
        else if(totalOutstockBaseQty.compareTo(BigDecimal.ZERO) > 0
                && totalOutstockBaseQty.compareTo(totalApproveBaseQty) < 0){
            billstatus = "D";
        }
        // When no case applies, for example outbound zero or above approved, the stored bill
        // status is kept.
        if(!"".equals(billstatus)){
            saleOrder.set("billstatus", billstatus);
        }
    }

    /**
     * 收集交货单行子单据体中的序列号，查询采购入库单的序列号关联记录，
     * 对命中的子分录按审核（true）/反审核或作废（false）设置签收标识。
     */
    private void setDeliverySubEntrySignValue(List<DynamicObject> deliveryDynObjList , Set<Long> deliveryIdSet, boolean isAudit) {

        // Serial numbers from all records are gathered first, so the relation table is queried
        // once for the whole batch.
        Set<String> snNumberSet = new HashSet<>(20);
        for (final DynamicObject deliveryDynObj : deliveryDynObjList) {
            DynamicObjectCollection deliveryEntryColl = deliveryDynObj.getDynamicObjectCollection("deliverydetail");
            for(final DynamicObject deliveryEntryDynObj : deliveryEntryColl) {
                DynamicObjectCollection deliverySubEntryColl = deliveryEntryDynObj.getDynamicObjectCollection("subentryentity");
                snNumberSet.addAll( deliverySubEntryColl.stream().map(obj->obj.getString("serialnumber")).collect(Collectors.toSet()) );
            }
        }

        if( snNumberSet.size() > 0 ) {
            // sbs_billsnrelation
            QFilter qFilter = new QFilter("entryentity.snnumber", "in" , snNumberSet );
            qFilter.and("billtype", "=", "im_purinbill");
            DynamicObjectCollection channelSerialDynObjColl = QueryServiceHelper.query("sbs_billsnrelation", String.join(",", "entryentity.snnumber"), qFilter.toArray());
            if(channelSerialDynObjColl!=null && channelSerialDynObjColl.size() > 0){
                Set<String> serialNumberSet = channelSerialDynObjColl.stream().map(obj->obj.getString("entryentity.snnumber")).collect(Collectors.toSet());
                for (final DynamicObject deliveryDynObj : deliveryDynObjList) {
                    DynamicObjectCollection deliveryEntryColl = deliveryDynObj.getDynamicObjectCollection("deliverydetail");
                    // 交货单单据体
                    for(final DynamicObject deliveryEntryDynObj : deliveryEntryColl) {
                        DynamicObjectCollection deliverySubEntryColl = deliveryEntryDynObj.getDynamicObjectCollection("subentryentity");
                        // 子单据体
                        for(final DynamicObject subEntryDynObj : deliverySubEntryColl){
                            if(serialNumberSet.contains(subEntryDynObj.getString("serialnumber"))){
                                // Audit sets the flag true, and unaudit or cancel set it false.
                                // Sub-entries whose serial numbers have no matching relation row
                                // keep their current flag.
                                subEntryDynObj.set("issign", isAudit);
                            }
                        }
                    }
                }
            }
        }
    }
}
