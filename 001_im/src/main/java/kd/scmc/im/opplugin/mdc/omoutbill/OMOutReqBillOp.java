/*
 * On audit or unaudit of these outbound request bills, gathers the work order ids and work order
 * entry ids from the entries of every bill that is not a charge-off bill. It then publishes an
 * "auditCalMaterial" event that asks subscribers to close orders with write-off only. On audit,
 * for the three bill types PRO_BILL, FEED_BILL and RETURN_BILL, it also has OmOrderBookDateHelper
 * update book dates on "om_mftorder" from the same non-charge-off bills. onPreparePropertys loads
 * every field that these steps read, and endOperationTransaction does nothing.
 */
package kd.scmc.im.opplugin.mdc.omoutbill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.scmc.im.common.mdc.enums.BillTypeEnum;
import kd.scmc.im.common.mdc.helper.OmOrderBookDateHelper;

/**
 * 领料申请单操作插件
 *
 */
public class OMOutReqBillOp extends AbstractOperationServicePlugIn {

    /**
     * Operation keys compared with e.getOperationKey(); any other operation leaves
     * afterExecuteOperationTransaction without work.
     */
    private static final String KEY_AUDIT = "audit";
    private static final String KEY_UNAUDIT = "unaudit";
    /**
     * Entry collection key and the entry fields that hold the work order id and work order entry
     * id; the same keys are handed to the book-date helper.
     */
    private static final String KEY_BILLENTRY = "billentry";
    private static final String KEY_MANUENTRYID = "manuentryid";
    private static final String KEY_MANUBILLID = "manubillid";

    /**
     * Data entities carry only the fields requested here, so ischargeoff, billentry, manubillid
     * and manuentryid must stay in this list for the later reads to find values.
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("invscheme");
        e.getFieldKeys().add("qty");
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("srcbillentity");
        e.getFieldKeys().add("srcbillid");
        e.getFieldKeys().add("srcbillentryid");
        e.getFieldKeys().add("srcbillnumber");
        e.getFieldKeys().add("srcbillentryseq");
        e.getFieldKeys().add("mainbillentity");
        e.getFieldKeys().add("mainbillid");
        e.getFieldKeys().add("mainbillentryid");
        e.getFieldKeys().add("mainbillnumber");
        e.getFieldKeys().add("mainbillentryseq");
        e.getFieldKeys().add("billentry");
        e.getFieldKeys().add("manubill");
        e.getFieldKeys().add("manubillid");
        e.getFieldKeys().add("manuentry");
        e.getFieldKeys().add("manuentryid");
        e.getFieldKeys().add("baseqty");
        e.getFieldKeys().add("reqtype");
        e.getFieldKeys().add("ischargeoff");
        e.getFieldKeys().add("isbackflush");
        e.getFieldKeys().add("billentry.ecostcenter");
        e.getFieldKeys().add("billentry.isadd");
        e.getFieldKeys().add("billentry.isrework");
        e.getFieldKeys().add("bizdept");
        e.getFieldKeys().add("isvirtualbill");

        e.getFieldKeys().add("bizorg");

        // 设置属性字段
        e.getFieldKeys().add("bookdate");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

    }


    /**
     * Runs after the operation's transaction, once per batch, with all selected bills in
     * e.getDataEntities().
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String operationKey = e.getOperationKey();

        DynamicObject[] dObjects = e.getDataEntities();
        // 审核、反审核时处理对应的委外工单
        if (KEY_AUDIT.equals(operationKey) || KEY_UNAUDIT.equals(operationKey)) {
            // Sets drop duplicates, so two entries of the same work order add a single id; string
            // form lets both sets go straight into the JSON payload.
            Set<String> orderEntryids = new HashSet<>(20);
            Set<String> orderids = new HashSet<>(20);
            // Sized for the worst case where no bill in the batch is a charge-off bill.
            List<DynamicObject> nonChargeOffBills = new ArrayList<>(dObjects.length);
            // 收集工单及工单分录id
            for (DynamicObject repOut : dObjects) {
                // Charge-off bills are skipped, so no work orders are collected or re-dated from
                // them.
                if (repOut.getBoolean("ischargeoff")) {
                    continue;
                }
                nonChargeOffBills.add(repOut);
                DynamicObjectCollection entryCol = repOut.getDynamicObjectCollection(KEY_BILLENTRY);
                for (DynamicObject billEntry : entryCol) {
                    // Ids are stored as their toString() form, so a Long 1001 becomes "1001".
                    orderids.add(billEntry.get(KEY_MANUBILLID).toString());
                    orderEntryids.add(billEntry.get(KEY_MANUENTRYID).toString());
                }
            }
            // The event fires only when at least one entry id was collected; a batch of only
            // charge-off bills, or of bills without entries, sends nothing.
            if(!orderEntryids.isEmpty())
                autoAculUseAndCloseOrder(operationKey, orderEntryids, orderids);

            // Unaudit stops after the event; only audit goes on to the book-date update.
            if (KEY_AUDIT.equals(operationKey)) {
                String entityTypeName = billEntityType.getName();
                if (StringUtils.equals(BillTypeEnum.PRO_BILL.getName(), entityTypeName)
                        || StringUtils.equals(BillTypeEnum.FEED_BILL.getName(), entityTypeName)
                        || StringUtils.equals(BillTypeEnum.RETURN_BILL.getName(), entityTypeName)) {
                    // Only non-charge-off bills are passed, matching the bills whose ids went into
                    // the event.
                    OmOrderBookDateHelper helper = new OmOrderBookDateHelper(nonChargeOffBills.toArray(new DynamicObject[0]), "om_mftorder", KEY_BILLENTRY,
                            KEY_MANUBILLID, KEY_MANUENTRYID);
                    helper.updateOrderBookDateByBizBill();
                }
            }
        }
    }

    /**
     * 自动核算用量和关闭工单
     */
    private void autoAculUseAndCloseOrder(String operationKey, Set<String> orderEntryids, Set<String> orderids) {
        // Payload read by the "auditCalMaterial" subscribers; "operate" carries audit or unaudit
        // so they can tell which way to act.
        Map<String, Object> calparam = new HashMap<>();
        calparam.put("orderentryids", orderEntryids);
        calparam.put("orderids", orderids);
        calparam.put("operate", operationKey);
        // "1" asks subscribers to close the collected orders.
        calparam.put("iscloseorder", "1");
        calparam.put("isautocal", "0");//是否是自动用量核算0:否 1:是
        calparam.put("isautoflag", "0");//是否检查项
        calparam.put("modetype", "2");//1:核算核销；2:只核销
        // The two id sets serialise as JSON arrays of strings.
        String jsonString = JSON.toJSONString(calparam);
        // Subscription runs through the platform event service with the JSON string as its only
        // argument.
        EventServiceHelper.triggerEventSubscribe("auditCalMaterial", jsonString);
    }

}
