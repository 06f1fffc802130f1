/*
 * After an operation's transaction on one of four material bill types, publishes the processed
 * bill ids to the mftstock.outupdate event for its subscribers. The ids, the operation name and an
 * entity type name are packed into one JSON string. Unaudit sends deleteStock and any other
 * operation sends updateStock.
 */
package kd.scmc.im.opplugin.mdc;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.EventServiceHelper;

/**
 * @desc: 物流领料出库单-操作后触发事件，刷新生产/维修备料清单的出库数量
 */
public class MFTReqOutBillUpdateStockOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(MFTReqOutBillUpdateStockOp.class);

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String operationKey = e.getOperationKey();
        logger.info("MFTReqOutBillUpdateStockOp start->" + operationKey);
        // The entity name of the first selected row stands for the whole batch, so at least one
        // row must be selected.
        String name = ((ExtendedDataEntity) e.getSelectedRows().get(0)).getDataEntity().getDataEntityType().getName();
        DynamicObject[] outBills = e.getDataEntities();
        Set<String> billEntitySet = new HashSet<>(16);
        billEntitySet.add("im_mdc_mftfeedorder");
        billEntitySet.add("im_mdc_omfeedbill");
        billEntitySet.add("im_mdc_mftreturnorder");
        billEntitySet.add("im_mdc_omreturnbill");
        // 入参的前提要为物流领料出库单，否则不触发事件
        if (billEntitySet.contains(name) && outBills != null) {
            logger.info("MFTReqOutBillUpdateStockOp inner start->");
            Set<Long> outBillIds = new HashSet<>(16);
            for (DynamicObject outBill : outBills) {
                outBillIds.add(outBill.getLong("id"));
            }
            // No event is sent when the id set is empty.
            if (!outBillIds.isEmpty()) {
                Map<String, Object> calparam = new HashMap<>(20);
                calparam.put("outBillIds", outBillIds);
                // For example, operation key unaudit sends deleteStock, while audit or any other
                // key sends updateStock.
                calparam.put("operation", "unaudit".equals(operationKey) ? "deleteStock" : "updateStock");
                calparam.put("outBillEntityType", billEntityType.getName());
                String jsonString = JSON.toJSONString(calparam);
                EventServiceHelper.triggerEventSubscribe("mftstock.outupdate", jsonString);
            }
            logger.info("MFTReqOutBillUpdateStockOp inner end." + operationKey);
        }
        logger.info("MFTReqOutBillUpdateStockOp end." + operationKey);
    }
}
