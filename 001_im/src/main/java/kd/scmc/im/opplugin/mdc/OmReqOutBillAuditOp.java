/*
 * Runs as the operation plugin for outsourced requisition bills. It asks for the fields that the
 * checks and the order closing read, and adds validators chosen by the bill's entity name. After
 * the audit transaction it asks a remote service to close the referenced order entries. Closing is
 * skipped for the return-order entity and for bills flagged ischargeoff, and is done with one
 * service call per bill.
 */
package kd.scmc.im.opplugin.mdc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.DispatchServiceHelper;

/***
 * 委外领料单
 * 1、委外领料单审核自动关闭工单
 * 2、按单据类型追加校验
 *
 */
public class OmReqOutBillAuditOp extends AbstractOperationServicePlugIn {

    private static final String KEY_AUDIT = "audit";
    private static final String KEY_BILLENTRY = "billentry";
    private static final String KEY_MANUBILL = "manubillid";
    private static final String KEY_MANUENTRYID = "manuentryid";

    /** 委外退料单 实体编码*/
    private static final String IM_MDC_OM_RETURN_ORDER = "im_mdc_omreturnorder";
    /** 委外生产订单 实体编码*/
    private static final String IM_MDC_OM_PRO_ORDER = "im_mdc_omproorder";
    private static final String IM_MDC_OM_FEED_ORDER = "im_mdc_omfeedorder";

    /**
     * Fields listed here are loaded into the data entities handed to the validators and to
     * afterExecuteOperationTransaction, which read billentry, manubillid, manuentryid and baseqty
     * among others.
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
        e.getFieldKeys().add("billtype");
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
        e.getFieldKeys().add("isbackflush");

    }

    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs e) {

    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {

        // OmReqOutBillValidator is added for every entity, while the others depend on the name. A
        // feed order gets both the feed and pro validators, a pro order only the pro validator,
        // and a return order the return validator besides the first.
        e.addValidator(new OmReqOutBillValidator());

        String name = billEntityType.getName();
        if (IM_MDC_OM_RETURN_ORDER.equals(name))  {
            e.addValidator(new OMReqReturnBillValidator());
        }

        if (IM_MDC_OM_FEED_ORDER.equals(name))  {
            e.addValidator(new OMReqFeedBillValidator());
        }

        if (IM_MDC_OM_FEED_ORDER.equals(name) || IM_MDC_OM_PRO_ORDER.equals(name))  {
            e.addValidator(new OMReqProBillValidator());
        }

    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {

        final String operationKey = e.getOperationKey();
        // Return orders exit here before any order is closed, whatever the operation.
        if (IM_MDC_OM_RETURN_ORDER.equals(billEntityType.getName())) {return;}
        DynamicObject[] dObjects = e.getDataEntities();

        if (KEY_AUDIT.equals(operationKey)) {
            for (DynamicObject repOut : dObjects) {

                // A charge-off bill is skipped; the other bills in the batch still close their
                // orders.
                if (repOut.getBoolean("ischargeoff")) {continue;}
                DynamicObjectCollection entryCol = repOut.getDynamicObjectCollection(KEY_BILLENTRY);

                // Each entry becomes one map with keys orderid and orderentryid, taken from
                // manubillid and manuentryid. Entries are not deduplicated, so repeated ids are
                // sent repeatedly.
                List<Map<String, Long>> mapList = new ArrayList<Map<String, Long>>(entryCol.size());
                for (DynamicObject billEntry : entryCol) {
                    long manuBillId = billEntry.getLong(KEY_MANUBILL);
                    long billEntityId = billEntry.getLong(KEY_MANUENTRYID);

                    Map<String, Long> map = new HashMap<>(2);
                    map.put("orderid", manuBillId);
                    map.put("orderentryid", billEntityId);

                    mapList.add(map);
                }
                try {
                    // A failure for one bill throws and ends the loop, so later bills in the batch
                    // are not sent. The error code is named after the service and carries the
                    // message, or toString when the message is null.
                    doInvokeBizService(mapList);
                } catch (Exception ex) {
                    throw new KDException(ex, new ErrorCode("IOmPmOrderCloseService", null != ex.getMessage() ? ex.getMessage() : ex.toString()));
                }
            }
        }

    }

    private void doInvokeBizService(List<Map<String, Long>> mapList) {

        // The whole list of maps is passed as the single argument of closeOrder.
        DispatchServiceHelper.invokeBizService("mmc", "om", "IOmPmOrderCloseService", "closeOrder", new Object[] {mapList});

    }

    private void autoCloseOrder(final long manuBillId, final long billEntityId) {
        DispatchServiceHelper.invokeBizService("mmc", "om", "IOmPmOrderCloseService",
            "closeOrder", new Object[] {billEntityId, manuBillId});
    }


}
