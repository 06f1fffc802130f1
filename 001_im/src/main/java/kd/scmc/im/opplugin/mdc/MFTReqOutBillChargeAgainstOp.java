/*
 * Runs after a charge-against operation on production requisition outbound bills. It collects the
 * work order header and row ids from every entry of every bill. For each backflush bill whose
 * entries all come from a single listed source bill type, it gathers every row id of those source
 * bills and hands them to AutoBackFlushUtils to reset the backflush status. It then raises one
 * "auditCalMaterial" event for the whole batch.
 */
package kd.scmc.im.opplugin.mdc;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.scmc.im.common.mdc.utils.AutoBackFlushUtils;

/**
 * The MDC production requisition bill type of stock outbill charge against OP
 **/
public class MFTReqOutBillChargeAgainstOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(MFTReqOutBillChargeAgainstOp.class);
    private static final String KEY_BILLENTRY = "billentry";

    private static final String KEY_MANUENTRYID = "manuentryid";
    /**
     * Source bill types whose rows may be reset when a backflush bill is charged against.
     */
    private static final Set<String> billTypes = Sets.newHashSet("im_mdc_mftmanuinbill", "im_mdc_mftreturnbill", "pom_mftorderreport", "sfc_processreportbill");

    /**
     * Names the bill fields to load; manubillid, manuentryid, srcbillentity, srcbillid and
     * isbackflush are read after the transaction.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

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
        e.getFieldKeys().add("ischargeoff");
        e.getFieldKeys().add("isbackflush");
    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

        String operationKey = e.getOperationKey();

        DynamicObject[] dObjects = e.getDataEntities();

        // Other operation keys do nothing here.
        if ("chargeagainst".equals(operationKey)) {

            Set<Long> orderEntryIds = new HashSet<>(16);
            Set<Long> orderIds = new HashSet<>(16);
            for (DynamicObject repOut : dObjects) {
                DynamicObjectCollection entryCol = repOut.getDynamicObjectCollection(KEY_BILLENTRY);
                // Source types and ids are collected per bill, so the single-type test below
                // applies to each bill separately.
                Set<String> srcBillTypeSet = new HashSet<>(16);
                Set<Long> srcBillIdSet = new HashSet<>(16);
                for (DynamicObject billEntry : entryCol) {
                    long manuBillId = billEntry.getLong("manubillid");
                    orderIds.add(manuBillId);
                    long billEntityId = billEntry.getLong(KEY_MANUENTRYID);
                    orderEntryIds.add(billEntityId);
                    srcBillTypeSet.add(billEntry.getString("srcbillentity"));
                    srcBillIdSet.add(billEntry.getLong("srcbillid"));
                }
                // Example: a backflush bill whose entries come from two pom_mftorderreport bills
                // has a single source type, so both reports are loaded. A bill with entries from
                // pom_mftorderreport and im_mdc_mftmanuinbill has two types and resets nothing.
                if(srcBillTypeSet.size() == 1 && repOut.getBoolean("isbackflush") && billTypes.containsAll(srcBillTypeSet)){
                    List<Object> orderReportBillEntryIds = new ArrayList<>(16);
                    String srcBillType = (String) srcBillTypeSet.toArray()[0];
                    // Every source bill of that type referenced by the entries gets reset.
                    // Report bills keep their rows in sumentry; inbound and return bills keep them
                    // in billentry.
                    String srcBillEntityName = "pom_mftorderreport".equals(srcBillType) || "sfc_processreportbill".equals(srcBillType)?"sumentry":"billentry";
                    for (Long srcBillId : srcBillIdSet) {
                        // Each referenced source bill is loaded on its own. All rows of its entry
                        // collection are collected, not just the ones this bill's entries
                        // reference.
                        DynamicObject srcBillObject = BusinessDataServiceHelper.loadSingle(srcBillId, srcBillType);
                        DynamicObjectCollection coll = srcBillObject.getDynamicObjectCollection(srcBillEntityName);
                        coll.forEach(entry-> orderReportBillEntryIds.add(entry.getLong("id")));
                    }
                    // The update is called once per outbound bill, with that bill's source type
                    // and collected row ids.
                    if(!orderReportBillEntryIds.isEmpty()){
                        AutoBackFlushUtils.updateBFStatusByEntryId(orderReportBillEntryIds, srcBillType);
                    }
                }
            }

            // One event covers every bill in the batch. It is raised even when the id sets are
            // empty.
            Map<String, Object> calparam = new HashMap<>();
            calparam.put("orderentryids", orderEntryIds);
            calparam.put("orderids", orderIds);
            calparam.put("operate", operationKey);

            // iscloseorder and modetype are fixed for charge-against, and no appId is sent.
            calparam.put("iscloseorder", "1");
            calparam.put("modetype", "1");
            calparam.put("isautocal", "0");
            calparam.put("isautoflag", "0");
            String jsonString = JSON.toJSONString(calparam);
            EventServiceHelper.triggerEventSubscribe("auditCalMaterial", jsonString);
        }
    }


}
