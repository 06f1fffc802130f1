/*
 * After a charge-against operation, resets backflush status on the source bills of charged-off
 * bills that were backflushed, then triggers the auditCalMaterial event subscription for the
 * affected orders. Every entry adds its order id and order entry id to sets shared across all
 * bills. Each bill's source types and source ids are gathered separately, and when that bill
 * qualifies, its source bills are loaded and all of their entries go into one status update for
 * the bill. The event fires once per call with the collected ids as JSON.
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
import kd.scmc.im.common.mdc.utils.OMStockBackFlushUtils;

public class MFTOmReqOutBillChargeAgainstOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(MFTOmReqOutBillChargeAgainstOp.class);
    
    private static final String KEY_BILLENTRY = "billentry";
    
    private static final String KEY_MANUENTRYID = "manuentryid";

    /**
     * Source entity types whose bills are eligible for the status reset.
     */
    private static final Set<String> billTypes = Sets.newHashSet("im_mdc_mftmanuinbill",
			"im_mdc_mftreturnbill","im_mdc_omcmplinbill");

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
      // Among these, isbackflush and the entry fields manubillid, manuentryid, srcbillentity and
      // srcbillid are read after the transaction.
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
      // Only chargeagainst does anything; any other operation key leaves this method without
      // effect.
      if ("chargeagainst".equals(operationKey)) {
        // The sets drop duplicates, so two entries of one order entry contribute a single id.
        Set<Long> orderEntryIds = new HashSet<>(16);
        Set<Long> orderIds = new HashSet<>(16);
        for (DynamicObject repOut : dObjects) {
          DynamicObjectCollection entryCol = repOut.getDynamicObjectCollection(KEY_BILLENTRY);
          // These sets are rebuilt for each bill, so the type check applies to one bill alone;
          // entries from im_mdc_mftmanuinbill and im_mdc_mftreturnbill together give size 2 and no
          // reset.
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
          // The source bills are reloaded only when every entry points at one source bill type
          // from the set and the bill was backflushed; each source bill of that type is reset.
          if (srcBillTypeSet.size() == 1 && repOut.getBoolean("isbackflush") && billTypes.containsAll(srcBillTypeSet)) {
            List<Object> orderReportBillEntryIds = new ArrayList<>(16);
            // The source bill is loaded as the single source type found in billTypes.
            String srcBillType = srcBillTypeSet.iterator().next();
            // Each distinct source id is loaded once, and the entry ids of all those bills go into
            // a single update under the one source type.
            for (Long srcBillId : srcBillIdSet) {
              DynamicObject srcBillObject = BusinessDataServiceHelper.loadSingle(srcBillId, srcBillType);
              DynamicObjectCollection coll = srcBillObject.getDynamicObjectCollection("billentry");
              coll.forEach(a -> orderReportBillEntryIds.add(a.getLong("id")));
            }
            if (!orderReportBillEntryIds.isEmpty()) {
              OMStockBackFlushUtils.updateBFStatusByEntryId(orderReportBillEntryIds, srcBillType);
            }
          }
        } 
            // The parameters are built after the loop even when no bill passed the reset check, so
            // the event carries every order collected; the remaining flags are fixed strings.
            Map<String, Object> calparam = new HashMap<>();
            calparam.put("orderentryids", orderEntryIds);
            calparam.put("orderids", orderIds);
            calparam.put("operate", operationKey);
            calparam.put("iscloseorder", "1");
            calparam.put("modetype", "2");
            calparam.put("isautocal", "0");
            calparam.put("isautoflag", "0");
            // fastjson writes the two id sets as JSON arrays inside this object.
            String jsonString = JSON.toJSONString(calparam);
            EventServiceHelper.triggerEventSubscribe("auditCalMaterial", jsonString);
      } 
    }
}
