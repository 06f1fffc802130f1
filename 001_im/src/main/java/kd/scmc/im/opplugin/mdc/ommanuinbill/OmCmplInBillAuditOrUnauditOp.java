/*
 * This plugin keeps production-order data in step when the report bill is audited or unaudited. On
 * unaudit, beginOperationTransaction sets backflushstatus to "D" on every entry inside the
 * transaction. After the transaction, afterExecuteOperationTransaction reloads the selected bills
 * and gathers order and order-entry ids from bills whose modeltype is not B. Those ids drive a
 * remote consumed-quantity recalculation and end-work-time updates on om_mftorder. On audit only,
 * it also publishes a material-set event, updates expected inbound dates and updates
 * backflush-queue status.
 */
package kd.scmc.im.opplugin.mdc.ommanuinbill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.scmc.im.common.mdc.helper.OmOrderBookDateHelper;
import kd.scmc.im.common.mdc.utils.OMStockBackFlushUtils;
import kd.scmc.im.common.mdc.utils.ProCalMaterialUtils;
import kd.scmc.im.opplugin.mdc.mftmanuinbill.MftOrderCalWriteUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 工单日志生产汇报单据审核反审核 逻辑更新
 */
public class OmCmplInBillAuditOrUnauditOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(OmCmplInBillAuditOrUnauditOp.class);

    /**
     * 分录标识
     */
    private static final String KEY_BILLENTRY = "billentry";
    /**
     * 审核
     */
    private static final String AUDIT = "audit";
    /**
     * 反审核
     */
    private static final String UNAUDIT = "unaudit";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These keys are read later: bookdate by the date helper, entry order ids for order
        // lookups, modeltype for the B filter, and billentry.id with backflushstatus for the
        // queue-status steps.
        List<String> fields = e.getFieldKeys();
        fields.add("bookdate");
        fields.add(KEY_BILLENTRY);
        fields.add("manuentryid");
        fields.add("manubillid");
        fields.add("modeltype");
        fields.add("producttype");
        fields.add(KEY_BILLENTRY);
        fields.add("billentry.id");
        fields.add("billentry.backflushstatus");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        /**
         * 汇报单反审核时，重置分录的过账队列处理状态
         */
        DynamicObject[] dataArray = e.getDataEntities();
        // Only unaudit resets the status. The value is set on the operation's own entities inside
        // the transaction, before the follow-up steps that run after it.
        if (UNAUDIT.equals(e.getOperationKey())) {
            for (DynamicObject dataEntity : dataArray) {
                DynamicObjectCollection coll = dataEntity.getDynamicObjectCollection(KEY_BILLENTRY);
                coll.forEach(entry -> entry.set("backflushstatus", "D"));
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String oppkey = e.getOperationKey();
        List<ExtendedDataEntity> selectedRows = e.getSelectedRows();
        // Any other operation key returns at once, before any loading or remote call.
        if (!AUDIT.equals(oppkey) && !UNAUDIT.equals(oppkey)) {
            return;
        }
        // 加工工单计算实工单结束时间
        Set<Long> mftIdList = new HashSet<>(selectedRows.size());
        // Ids are kept in two shapes. Long collections feed the remote quantity call and the
        // end-time call; String sets feed the material-set calculation.
        Set<String> orderIds = new HashSet<>(16);

        // 用于计算已领用数量（引用 IMftOrderService）
        List<Long> orderEntryIdList = new ArrayList<>(selectedRows.size());
        Set<String> orderEntryIds = new HashSet<>(16);
        // 一次加载所选单据
        Map<Object, DynamicObject> billMap = getMftManuMap(selectedRows);
        for (ExtendedDataEntity objEntity : selectedRows) {
            DynamicObject bill = billMap.get(objEntity.getBillPkId());
            // Bills of modeltype B add no ids, so a batch made only of such bills skips the three
            // id-based steps. The book-date and queue-status steps still run on audit.
            DynamicObjectCollection billEntry = bill.getDynamicObjectCollection(KEY_BILLENTRY);
            // 排除建模类型 B 的单据
            if (!"B".equals(bill.getString("modeltype"))) {
                // 遍历单据分录
                for (DynamicObject entryObj : billEntry) {
                    // 工单结束时间
                    mftIdList.add(entryObj.getLong("manubillid"));
                    // 已领用数量（引用 IMftOrderService）
                    orderEntryIdList.add(entryObj.getLong("manuentryid"));

                    // 用于计算领料套数
                    orderEntryIds.add(entryObj.getString("manuentryId"));
                    orderIds.add(entryObj.getString("manubillid"));
                }
            }
        }
        if (CollectionUtils.isNotEmpty(orderEntryIdList)) {
            // orderEntryIdList is a List, not a Set. An order entry referenced by two report
            // entries is therefore passed twice.
            aculUseQtyByOrderEntryId(orderEntryIdList);
        }
        // 生产订单计算实工单结束时间更新
        if (CollectionUtils.isNotEmpty(mftIdList)) {
            // This step runs for both audit and unaudit, so end work times are recalculated after
            // either operation.
            MftOrderCalWriteUtils.updateMftEndworktime(mftIdList, "om_mftorder");
        }
        // 计算领料套数和更新是否强制结案
        if (!orderEntryIds.isEmpty() && AUDIT.equals(oppkey)) {
            // On audit only, ProCalMaterialUtils resolves the String id sets into the entry ids
            // that are handed to the material-set event.
            Set<String> resultEntryidSet = ProCalMaterialUtils.getMftOrderEntryids(orderIds, orderEntryIds,
                    "om_mftorder");
            // 计算领料套数 更新是否强制结案业务 操作事件中心
            logger.info("开始调用：计算领料套数 事件中心:auditCalMaterial");
            autoAculUseAndCloseOrder(oppkey, resultEntryidSet, orderIds);
        }

        DynamicObject[] dObjects = e.getDataEntities();
        /**
         * 更新生产订单上预计入库日期
         */
        if (AUDIT.equals(oppkey)) {
            // The helper receives the bills as passed to the operation, the order entity, the
            // entry key and the two fields that link each entry to its order.
            OmOrderBookDateHelper helper = new OmOrderBookDateHelper(dObjects,
                    "om_mftorder", KEY_BILLENTRY, "manubillid", "manuentryid");
            helper.updateOrderBookDateByBizBill();
        }

        /**
         * 汇报单审核后,置过账队列处理状态
         */
        if (AUDIT.equals(e.getOperationKey())) {
            // 汇报单分录 id
            List<Object> orderReportBillEntryIds = new ArrayList<>(16);
            // Every entry id is collected from the operation's data entities. Unlike the reloaded
            // set above, this includes bills of modeltype B.
            for (DynamicObject dataEntity : e.getDataEntities()) {
                DynamicObjectCollection coll = dataEntity.getDynamicObjectCollection(KEY_BILLENTRY);
                coll.forEach(entry -> orderReportBillEntryIds.add(entry.getLong("id")));
            }
            // 按分录更新过账队列状态
            if (!orderReportBillEntryIds.isEmpty()) {
                // The current bill's entity name is passed so that the status update targets this
                // bill type's entries.
                OMStockBackFlushUtils.updateBFStatusByEntryId(orderReportBillEntryIds, billEntityType.getName());
            }
        }
    }

    /**
     * This public static method loads the selected bills in one query and returns them keyed by
     * primary key. An id with no loaded bill is absent from the map.
     */
    public static Map<Object, DynamicObject> getMftManuMap(List<ExtendedDataEntity> selectedRows) {
        String entityName = "im_mdc_omcmplinbill";
        List<Object> idList = new ArrayList<>(selectedRows.size());
        for (ExtendedDataEntity objEntity : selectedRows) {
            idList.add(objEntity.getBillPkId());
            // The entity name starts from a default and is overwritten by each row's type name, so
            // the last row's type is the one that gets queried.
            entityName = objEntity.getDataEntity().getDataEntityType().getName();
        }
        String selects = "modeltype,billentry,billentry.manuentryid,billentry.manubillid";
        QFilter[] qFilters = new QFilter[1];
        qFilters[0] = new QFilter("id", "in", idList);
        DynamicObject[] load = BusinessDataServiceHelper.load(entityName, selects, qFilters);
        Map<Object, DynamicObject> billMap = new HashMap<>(load.length);
        for (DynamicObject dym : load) {
            billMap.put(dym.getPkValue(), dym);
        }
        return billMap;
    }


    /**
     * 自动计算生产用料套数和强制结案
     */
    private void autoAculUseAndCloseOrder(String operationKey, Set<String> orderEntryids, Set<String> orderids) {
        // The event payload holds both id sets, the operation key and four flag strings sent as
        // fixed values. The whole map is serialized to JSON before it is published.
        Map<String, Object> calparam = new HashMap<>(8);
        calparam.put("orderentryids", orderEntryids);
        calparam.put("orderids", orderids);
        calparam.put("operate", operationKey);
        // 是否关闭生产订单
        calparam.put("iscloseorder", "1");
        // 是否自动计算
        calparam.put("isautocal", "0");
        // 反审核强制结案自动标识
        calparam.put("isautoflag", "0");
        // 生产模式
        calparam.put("modetype", "2");
        String jsonString = JSON.toJSONString(calparam);
        // The JSON is published to the auditCalMaterial event subscription, not sent as a direct
        // service call.
        EventServiceHelper.triggerEventSubscribe("auditCalMaterial", jsonString);
    }

    /**
     * 批量更新加工工单实际用料表 已领用数量
     *
     * @param orderEntryIdList
     */
    private void aculUseQtyByOrderEntryId(List<Long> orderEntryIdList) {
        logger.info("开始调用：批量计算已消耗数量服务 bd-mpdm IMftOrderService batchCulUseQtyByOrderEntryId");
        // Any failure of the remote call is logged and rethrown as a KDException that wraps the
        // cause. Its ErrorCode uses IMftOrderService as the code and the cause's message as the
        // text, or the cause's toString() when the message is null.
        try {
            DispatchServiceHelper.invokeBizService("bd", "mpdm", "IMftOrderService", "batchCulUseQtyByOrderEntryId",
                    new Object[] {orderEntryIdList, "om_mftorder"});
        } catch (Exception ex) {
            logger.error("调用批量计算已消耗数量服务失败", ex);
            // 包装下游异常后抛出
            throw new KDException(ex,
                    new ErrorCode("IMftOrderService", ex.getMessage() != null ? ex.getMessage() : ex.toString()));
        }
        // This line is reached only when the remote call returns without throwing.
        logger.info("调用结束：批量计算已消耗数量服务 bd-mpdm IMftOrderService batchCulUseQtyByOrderEntryId");
    }

}
