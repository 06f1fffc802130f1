/*
 * Runs after the audit or unaudit of a production requisition outbound bill and tells the work
 * order material calculation what changed. Bills that are not charge-offs are gathered first,
 * along with the work order header and row ids of their entries. Each bill's upstream links then
 * mark it as maintenance-linked or ordinary. One "auditCalMaterial" event is raised for each of
 * these two groups that has rows. On audit only, and only for the production, feed and return bill
 * types, the work order book dates are then updated from the same non-charge-off bills.
 */
package kd.scmc.im.opplugin.mdc;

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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.scmc.im.common.mdc.enums.BillTypeEnum;
import kd.scmc.im.common.mdc.helper.OmOrderBookDateHelper;

/**
 * The MDC production requisition bill type of stock outbill audit OP
 **/
public class MFTReqOutBillAuditOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(MFTReqOutBillAuditOp.class);
    private static final String KEY_AUDIT = "audit";
    private static final String KEY_UNAUDIT = "unaudit";
    private static final String KEY_BILLENTRY = "billentry";
    public static final String KEY_TRANSACTPRODUCT = "mpdm_transactproduct";
    public static final String KEY_TRANSACTIONTYPE = "transactiontype";
    /**
     * Entry fields that hold the work order row id (manuentryid) and the work order header id
     * (manubillid) of each outbound entry.
     */
    private static final String KEY_MANUENTRYID = "manuentryid";
    private static final String KEY_MANUBILLID = "manubillid";
    /**
     * Work order entity handed to OmOrderBookDateHelper, together with the entry and id field keys
     * above.
     */
    private static final String ORDER = "pom_mftorder";

    /**
     * Names the fields to load for the bills given to the later events, including header fields
     * and, under "billentry.", entry fields; ischargeoff, id, manubillid and manuentryid are among
     * those read after the transaction.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        e.getFieldKeys().add("id");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("needtime");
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
        e.getFieldKeys().add("isvirtualbill");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("bizorg");
        e.getFieldKeys().add("billcretype");
        e.getFieldKeys().add("reqtype");

        e.getFieldKeys().add("billentry.stockentryid");
        e.getFieldKeys().add("billentry.stockno");
        e.getFieldKeys().add("billentry.stockentry");
        e.getFieldKeys().add("billentry.stockid");
        e.getFieldKeys().add("billentry.material");
        e.getFieldKeys().add("billentry.configuredcode");
        e.getFieldKeys().add("billentry.lotnumber");
        e.getFieldKeys().add("billentry.baseunit");
        e.getFieldKeys().add("billentry.auxpty");
        e.getFieldKeys().add("billentry.outownertype");
        e.getFieldKeys().add("billentry.outowner");
        e.getFieldKeys().add("billentry.warehouse");
        e.getFieldKeys().add("billentry.location");
        e.getFieldKeys().add("billentry.oprno");
        e.getFieldKeys().add("billentry.processseq");
        e.getFieldKeys().add("billentry.isadd");
        e.getFieldKeys().add("billentry.workprocedureid");
        e.getFieldKeys().add("billentry.operationdesc");
        e.getFieldKeys().add("billentry.oprworkcenter");
        e.getFieldKeys().add("billentry.workstation");
        e.getFieldKeys().add("billentry.workstation");
        e.getFieldKeys().add("billentry.billentry_lk");
        e.getFieldKeys().add("billentry.billentry_lk_stableid");
        e.getFieldKeys().add("billentry.billentry_lk_sbillid");
        e.getFieldKeys().add("billentry.billentry_lk_sid");
        e.getFieldKeys().add("billentry.linetype");
        e.getFieldKeys().add("billentry.materialname");
        e.getFieldKeys().add("billentry.isrework");
        e.getFieldKeys().add("billentry.feedreason");
        e.getFieldKeys().add("billentry.lot");
        e.getFieldKeys().add("billentry.isrework");
        e.getFieldKeys().add("bookdate");
        e.getFieldKeys().add("ischargeoff");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }


    /**
     * Runs after the operation's transaction; the event and book date calls below therefore see
     * bills that are already audited or unaudited.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

        String operationKey = e.getOperationKey();

        DynamicObject[] dObjects = e.getDataEntities();

        // Any other operation key passes through this plugin without effect.
        if (KEY_AUDIT.equals(operationKey) || KEY_UNAUDIT.equals(operationKey)) {

            Set<String> manuIdSet = new HashSet<>(16);
            Set<String> manuEntryIdSet = new HashSet<String>(16);
            Set<Long> billIdSet = new HashSet<>(16);
            // Kept so the mode split and the book date update both work on exactly the bills that
            // passed the charge-off filter.
            List<DynamicObject> nonChargeOffBills = new ArrayList<>(dObjects.length);


            for (DynamicObject repOut : dObjects) {
                // Charge-off bills are skipped, so neither the event nor the book date update
                // covers them; the other bills in the batch are still processed.
                if (repOut.getBoolean("ischargeoff")){
                    continue;
                }
                nonChargeOffBills.add(repOut);
                billIdSet.add(repOut.getLong("id"));
                DynamicObjectCollection entryCol = repOut.getDynamicObjectCollection(KEY_BILLENTRY);

                for (DynamicObject billEntry : entryCol) {
                    Object manuBillId = billEntry.get(KEY_MANUBILLID);
                    Object billEntityId = billEntry.get(KEY_MANUENTRYID);
                    // Ids are stored as strings, and the sets drop duplicates, so two entries on
                    // the same work order row count once.
                    manuIdSet.add(manuBillId.toString());
                    manuEntryIdSet.add(billEntityId.toString());
                }
            }
            // A batch in which every bill is a charge-off, or which has no entries, raises no
            // event at all.
            if (!manuEntryIdSet.isEmpty() && !manuIdSet.isEmpty()) {
                // Name of the entity type being operated on; below it picks iscloseorder and
                // decides whether book dates are updated.
                String entityTypeName = billEntityType.getName();
                // Each bill's own upstream link decides its mode type; a bill with no upstream
                // link keeps the default mode.
                Set<Long> mroBillIds = new HashSet<>(16);
                if(!billIdSet.isEmpty()){
                    Long[] billIds = billIdSet.toArray(new Long[billIdSet.size()]);
                    // Upstream link nodes keyed by the outbound bill id, loaded once for the whole
                    // batch.
                    Map<Long, BFRowLinkUpNode> upNodeMap = BFTrackerServiceHelper.loadBillLinkUpNodes(entityTypeName, billIds, false);
                    // 判断该出库单是否与维修工单连单
                    Long tableId = EntityMetadataCache.loadMainTableDefine("pom_mroorder").getTableId();
                    for (Long billId : billIds) {
                        // A bill with no upstream node is missing from the map and falls into the
                        // ordinary group.
                        BFRowLinkUpNode bfRowLinkUpNode = upNodeMap.get(billId);
                        if(null != bfRowLinkUpNode){
                            // Any source node from the maintenance order table marks the bill as
                            // maintenance-linked, which sends modetype "7" instead of "1".
                            List<BFRowLinkUpNode> sourceNodes = bfRowLinkUpNode.findSourceNodes(tableId);
                            if(sourceNodes != null && !sourceNodes.isEmpty()) {
                                mroBillIds.add(billId);
                            }
                        }
                    }
                }

                // One event for each mode type, with the work order rows of that mode's bills.
                for (boolean isMroOrder : new boolean[] {true, false}) {
                    // Sets are rebuilt on each pass, so each event carries only its own group's
                    // rows.
                    Set<String> modeManuIdSet = new HashSet<>(16);
                    Set<String> modeManuEntryIdSet = new HashSet<>(16);
                    for (DynamicObject repOut : nonChargeOffBills) {
                        // Example: bill A links up to a maintenance order, bill B does not, and
                        // bill C is a charge-off. The true pass collects A's rows and sends
                        // modetype "7"; the false pass collects B's rows and sends modetype "1"; C
                        // is in neither.
                        if (mroBillIds.contains(repOut.getLong("id")) == isMroOrder) {
                            for (DynamicObject billEntry : repOut.getDynamicObjectCollection(KEY_BILLENTRY)) {
                                modeManuIdSet.add(billEntry.get(KEY_MANUBILLID).toString());
                                modeManuEntryIdSet.add(billEntry.get(KEY_MANUENTRYID).toString());
                            }
                        }
                    }
                    // Skips a group with no rows, so a batch of only ordinary bills raises a
                    // single event.
                    if (modeManuEntryIdSet.isEmpty()) {
                        continue;
                    }
                    Map<String, Object> calparam = new HashMap<>();
                    calparam.put("orderentryids", modeManuEntryIdSet);
                    calparam.put("orderids", modeManuIdSet);
                    calparam.put("operate", operationKey);
                    // Only the return bill type sends iscloseorder "0"; every other bill type
                    // sends "1".
                    if (BillTypeEnum.RETURN_ORDER.getName().equals(entityTypeName)) {
                        //逆冲回的需求不闭环
                        calparam.put("iscloseorder", "0");
                    } else {
                        calparam.put("iscloseorder", "1");
                    }

                    if(isMroOrder){
                        calparam.put("modetype", "7");
                    }else {
                        calparam.put("modetype", "1");
                    }
                    // isautocal, isautoflag and appId are fixed values for every event from this
                    // plugin.
                    calparam.put("isautocal", "0");
                    calparam.put("isautoflag", "0");
                    calparam.put("appId", "im");

                    String jsonString = JSON.toJSONString(calparam);
                    // The parameters go out as a JSON string under the event number
                    // "auditCalMaterial", once per non-empty group.
                    EventServiceHelper.triggerEventSubscribe("auditCalMaterial", jsonString);
                }
            }
            // Book dates are updated on audit only; unaudit stops after the events.
            if (KEY_AUDIT.equals(operationKey)) {
                //更新工单记账日期
                String entityTypeName = billEntityType.getName();
                if (StringUtils.equals(BillTypeEnum.PRO_ORDER.getName(), entityTypeName) || StringUtils.equals(BillTypeEnum.FEED_ORDER.getName(), entityTypeName)
                    || StringUtils.equals(BillTypeEnum.RETURN_ORDER.getName(), entityTypeName)) {
                    // Only the non-charge-off bills are passed in, along with the work order
                    // entity and the entry, header id and row id field keys.
                    OmOrderBookDateHelper helper = new OmOrderBookDateHelper(nonChargeOffBills.toArray(new DynamicObject[0]), ORDER, KEY_BILLENTRY, KEY_MANUBILLID, KEY_MANUENTRYID);
                    helper.updateOrderBookDateByBizBill();
                }
            }
        }
    }

    /**
     * Registers MFTDiffshareValidator for this operation.
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new MFTDiffshareValidator());
    }

}
