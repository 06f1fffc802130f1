/*
 * Checks outsourcing requisition-out bills against the outsourcing work order entries
 * (om_mftorder) and component list rows (om_mftstock) they point to. It adds errors or warnings
 * during the audit, unaudit and chargeagainst operations. validate first collects the linked entry
 * ids from every bill. It then loads the order data once through getMftOrder and the component
 * data through MftReqOutBillUtil, and branches on the operation key. Both maps are shared by all
 * branches and keyed by id strings. Any other operation key adds no messages.
 */
package kd.scmc.im.opplugin.mdc.omoutbill;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.common.mdc.enums.BillTypeEnum;
import kd.scmc.im.common.mdc.enums.OperateEnum;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Reports problems per bill through addErrorMessage and addWarningMessage from AbstractValidator.
 * Every message numbers the entry as j + 1, so the first entry is row 1.
 */
public class OMReqOutBillValidator extends AbstractValidator {
    @Override
    public void validate() {
        // 当前操作
        String operate = this.getOperateKey();
        //组装需要的数据
        Set<Long> manuEntryId = new HashSet<>(10);
        // Sets drop repeats, so entries sharing an order entry or component source are looked up
        // only once.
        Set<Long> mainBillEntryId = new HashSet<>(10);
        // Ids from all bills are gathered first, so order data comes from one query and component
        // data from one util call for the whole batch rather than per entry.
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                DynamicObject entryObj = (DynamicObject) obj.getDynamicObjectCollection("billentry").get(j);
                manuEntryId.add(entryObj.getLong("manuentryid"));
                mainBillEntryId.add(entryObj.getLong("mainbillentryid"));
            }
        }
        // Keys are the order tree entry ids as strings. Lookups therefore use
        // entryObj.getString("manuentryid"), and an id with no order row gives null.
        Map<String, Map<String, String>> mftOrder = getMftOrder(manuEntryId);
        // 委外组件清单
        Map<String, Map<String, Object>> mftStock = MftReqOutBillUtil.getMftStockByMainBillEntryIds(mainBillEntryId, "om_mftstock");
        // Per the messages, codes B, C and D are the suspended, closed and finished business
        // states. Audit and chargeagainst reject a non-virtual bill whose order entry is in any of
        // them.
        Set<String> orderBizStatus = Sets.newHashSet("B", "C", "D");

        switch (operate) {
            case "audit":
                for (int i = 0; i < dataEntities.length; i++) {
                    DynamicObject obj = dataEntities[i].getDataEntity();
                    for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                        DynamicObject entryObj = (DynamicObject) obj.getDynamicObjectCollection("billentry").get(j);
                        // A zero manubillid means no order is linked. The entry gets an error and
                        // skips every later check, including the quantity check.
                        if (0 == entryObj.getLong("manubillid")) {
                            this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第[%s]行分录委外工单为空，请检查数据的正确性。", "OMReqOutBillValidator_0", "scmc-mm-mdc"), j + 1));
                            continue;
                        }
                        // The entry's manuentryid is matched against the tree entry ids loaded by
                        // getMftOrder.
                        Map<String, String> manuObj = mftOrder.get(entryObj.getString("manuentryid"));
                        if (manuObj == null) {
                            this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第[%s]行分录委外工单不存在，不允许审核。", "OMReqOutBillValidator_1", "scmc-mm-mdc"), j + 1));
                            continue;
                        }
                        // Only order status C passes; the message calls this the audited state.
                        if (!"C".equals(manuObj.get("billstatus"))) {
                            this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第[%s}]行分录委外工单不为审核状态，不允许审核。", "OMReqOutBillValidator_2", "scmc-mm-mdc"), j + 1));
                            continue;
                        }
                        //业务状态只能为不是挂起/关闭/结案
                        String bizStatus = manuObj.get("bizstatus");
                        // Virtual bills skip this check. Because there is no continue, an entry
                        // failing here still goes on to the source and quantity checks.
                        if (!obj.getBoolean("isvirtualbill") && orderBizStatus.contains(bizStatus)) {
                            this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第[%s]行分录委外工单业务状态为：挂起/关闭/结案，不允许审核。", "OMReqOutBillValidator_3", "scmc-mm-mdc"), j + 1));
                        }
                        // 获取业务类型
                        DynamicObject transObj = obj.getDynamicObject("invscheme").getDynamicObject("transceivertype");
                        // The transaction type comes from the bill's inventory scheme. Without
                        // one, the source and quantity checks are skipped for every entry of that
                        // bill. With one, its full record is loaded from cache before bizdirection
                        // and transceiver are read.
                        if (transObj != null) {
                            transObj = BusinessDataServiceHelper.loadSingleFromCache(transObj.getPkValue(), transObj.getDataEntityType().getName());
                            // An empty or null source entity is an error and ends this entry's
                            // checks.
                            if (null == entryObj.getString("mainbillentity") || "".equals(entryObj.getString("mainbillentity"))) {
                                this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第[%s]行分录来源单据为空，请检查数据的正确性。", "OMReqOutBillValidator_4", "scmc-mm-mdc"), j + 1));
                                continue;
                            }
                            // The component row is found by the entry's mainbillentryid as a
                            // string.
                            Map<String, Object> stockObj = mftStock.get(entryObj.getString("mainbillentryid"));
                            if (null == stockObj) {
                                // An entry without a component list row skips only the quantity
                                // check below; later entries and bills are still checked.
                                continue;
                            }
                            //实发数量
                            BigDecimal actQty = (BigDecimal) stockObj.get("stockentry.actissueqty");
                            //驳回数量
                            BigDecimal rejQty = (BigDecimal) stockObj.get("stockentry.rejectedqty");
                            //补料数量
                            BigDecimal feedQty = (BigDecimal) stockObj.get("stockentry.feedingqty");
                            //不允许负库存时，分录数量+驳回数量-补料数量超过实发数量则不允许审核
                            if ((!"B".equals(stockObj.get("stockentry.overissuecontrl"))
                                    || !"0".equals(transObj.getString("bizdirection"))
                                    || !"1".equals(transObj.getString("transceiver")))
                                    && Boolean.FALSE.equals(stockObj.get("stockentry.iscannegative"))
                                    && "1".equals(transObj.getString("bizdirection"))
                                    && "0".equals(transObj.getString("transceiver"))
                                    && entryObj.getBigDecimal("baseqty").add(rejQty).subtract(feedQty).compareTo(actQty) > 0) {
                                // The error fires only when iscannegative is exactly Boolean.FALSE
                                // (a null does not count), bizdirection is 1, transceiver is 0,
                                // and baseqty + rejected - feeding exceeds actual issue. Given
                                // those values, the leading group holds as well, since
                                // bizdirection is not 0. Example: baseqty 5, rejected 2, feeding 1
                                // and actual issue 5 give 6 > 5, so the error is added; baseqty 4
                                // gives 5 and passes. Amounts are shown without trailing zeros.
                                this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第[%1$s]行分录退料数量[%2$s]-委外组件清单补料数量[%3$s]超过委外组件清单实发数量[%4$s]，不允许审核。", "OMReqOutBillValidator_5", "scmc-mm-mdc"), j + 1, entryObj.getBigDecimal("baseqty").stripTrailingZeros().toPlainString(), feedQty.stripTrailingZeros().toPlainString(), actQty.stripTrailingZeros().toPlainString()));
                            }
                        }
                    }
                }
                break;

            case "unaudit":
                // Unaudit checks only the order entries; component quantities are not read.
                checkPomMftOrder(mftOrder);
                break;

            case "chargeagainst":
                Sets.newHashSet("B", "C", "D");
                // For each bill, every entry's order checks run before any of its quantity checks,
                // so one bill may collect both kinds of message.
                for (int i = 0; i < dataEntities.length; i++) {
                    DynamicObject obj = dataEntities[i].getDataEntity();
                    // Order checks run for every entry before the quantity checks.
                    validateOmOrder(obj, mftOrder, orderBizStatus, i);

                    for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                        DynamicObject entryObj = (DynamicObject) obj.getDynamicObjectCollection("billentry").get(j);
                        // baseqty is the quantity this operation takes back out of the component's
                        // actual issue.
                        BigDecimal qty = entryObj.getBigDecimal("baseqty");
                        Map<String, Object> manuObj = mftStock.get(entryObj.getString("mainbillentryid"));
                        if (manuObj == null) {
                            // As in audit, a missing component list row skips only this entry.
                            continue;
                        }
                        BigDecimal actissueQty = (BigDecimal) manuObj.get("stockentry.actissueqty");
                        BigDecimal rejectedQty = (BigDecimal) manuObj.get("stockentry.rejectedqty");
                        BigDecimal feedingQty = (BigDecimal) manuObj.get("stockentry.feedingqty");
                        BigDecimal useQty = (BigDecimal) manuObj.get("stockentry.useqty");
                        // actissueQty is reassigned here, so the balance below starts from the
                        // issue already reduced by this bill's quantity.
                        actissueQty = actissueQty.subtract(qty);
                        // Balance = (actual issue - qty) - rejected - used + feeding. Example:
                        // actual 10, qty 4, rejected 1, used 6, feeding 0 gives 6 - 1 - 6 = -1,
                        // which is negative.
                        BigDecimal balanceQty = actissueQty.subtract(rejectedQty).subtract(useQty).add(feedingQty);
                        // Only negative balances on return transaction types are reported. Return
                        // control A adds a warning asking whether to continue, B adds a blocking
                        // error, and any other value adds nothing.
                        if (balanceQty.compareTo(BigDecimal.ZERO) < 0 && (Boolean) manuObj.get("transactiontypeid.isreturn")) {
                            if ("A".equals(manuObj.get("transactiontypeid.returncontrol"))) {
                                // The message shows the entry row, the component list bill number
                                // and row seq, and the operation name looked up from the key.
                                String format = String.format(ResManager.loadKDString("第%1$d行分录对应委外组件清单 %2$s第%3$s行分录在制数量为负，是否继续%4$s？", "OMReqOutBillValidator_9", "scmc-mm-mdc"), j + 1, manuObj.get("billno"), manuObj.get("stockentry.seq"), OperateEnum.getValue(operate));
                                this.addWarningMessage(dataEntities[i], format);
                            } else if ("B".equals(manuObj.get("transactiontypeid.returncontrol"))) {
                                String format = String.format(ResManager.loadKDString("第%1$d行分录对应委外组件清单 %2$s第%3$s行分录在制数量为负，不允许%4$s。", "OMReqOutBillValidator_10", "scmc-mm-mdc"), j + 1, manuObj.get("billno"), manuObj.get("stockentry.seq"), OperateEnum.getValue(operate));
                                this.addErrorMessage(dataEntities[i], format);
                            }
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * 验证工单业务信息
     */
    private void validateOmOrder(DynamicObject obj, Map<String, Map<String, String>> mftOrder, Set<String> orderBizStatus, int i) {
        // Runs the same order checks as the audit branch for one bill. The index i selects which
        // element of dataEntities the messages attach to.
        for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
            DynamicObject entryObj = (DynamicObject) obj.getDynamicObjectCollection("billentry").get(j);
            if (0 == entryObj.getLong("manubillid")) {
                this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第[%s]行分录委外工单为空，请检查数据的正确性。", "OMReqOutBillValidator_0", "scmc-mm-mdc"), j + 1));
                continue;
            }
            Map<String, String> manuObj = mftOrder.get(entryObj.getString("manuentryid"));
            if (manuObj == null) {
                this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第[%s]行分录委外工单不存在，不允许审核。", "OMReqOutBillValidator_1", "scmc-mm-mdc"), j + 1));
                continue;
            }
            if (!"C".equals(manuObj.get("billstatus"))) {
                this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第[%s}]行分录委外工单不为审核状态，不允许审核。", "OMReqOutBillValidator_2", "scmc-mm-mdc"), j + 1));
                continue;
            }
            //业务状态只能为不是挂起/关闭/结案
            String bizStatus = manuObj.get("bizstatus");
            // As in audit, there is no continue after this error, but nothing follows it in the
            // loop.
            if (!obj.getBoolean("isvirtualbill") && orderBizStatus.contains(bizStatus)) {
                this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第[%s]行分录委外工单业务状态为：挂起/关闭/结案，不允许审核。", "OMReqOutBillValidator_3", "scmc-mm-mdc"), j + 1));
            }
        }
    }


    /**
     * 反审核时校验委外工单
     */
    private void checkPomMftOrder(Map<String, Map<String, String>> mftOrder) {
        // Walks all bills itself, unlike validateOmOrder, which the caller invokes once per bill.
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                DynamicObject entryObj = (DynamicObject) obj.getDynamicObjectCollection("billentry").get(j);
                // Same checks as audit, but with message keys _6 and _7 for the empty-order and
                // status texts.
                if (0 == entryObj.getLong("manubillid")) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第[%s]行分录委外工单为空,请检查数据的正确性!", "OMReqOutBillValidator_6", "scmc-mm-mdc"), j + 1));
                    continue;
                }
                Map<String, String> manuObj = mftOrder.get(entryObj.getString("manuentryid"));
                if (manuObj == null) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第[%s]行分录委外工单不存在，不允许审核。", "OMReqOutBillValidator_1", "scmc-mm-mdc"), j + 1));
                    continue;
                }
                if (!"C".equals(manuObj.get("billstatus"))) {
                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第[%s}]行分录委外工单不为审核状态,不允许审核!", "OMReqOutBillValidator_7", "scmc-mm-mdc"), j + 1));
                    continue;
                }

                //工单分录计划状态为下达且业务状态为正常时才可反审核
                if (!StringUtils.equals("A", manuObj.get("bizstatus")) || !StringUtils.equals("C", manuObj.get("planstatus"))) {
                    String format = String.format(ResManager.loadKDString("%1$s对应的委外工单%2$s第%3$s行的计划状态不为下达且业务状态不为正常，%4$s反审核失败。", "OMReqOutBillValidator_8", "scmc-mm-mdc"), BillTypeEnum.getValue(entityKey), manuObj.get("billno"), manuObj.get("seq"), BillTypeEnum.getValue(entityKey));
                    this.addErrorMessage(dataEntities[i], format);
                }
            }
        }
    }

    /**
     * 按分录id获取委外工单分录信息
     */
    private Map<String, Map<String, String>> getMftOrder(Set<Long> manuEntryId) {
        // Names the query for QueryServiceHelper.queryDataSet.
        String algoKey = "queryMftOrder";
        // More fields are selected than are kept. Only the seven copied below reach the callers,
        // and bizstatus, planstatus and seq come from the tree entry rather than the order header.
        String selectFields = "id,billno,billstatus,treeentryentity.id,treeentryentity.seq,treeentryentity.producttype,treeentryentity.material,treeentryentity.iscontrolqty,treeentryentity.inwarmax,treeentryentity.inwarmin,treeentryentity.quainwaqty,treeentryentity.waitcheckqty,treeentryentity.unquainwaqty,treeentryentity.scrinwaqty,treeentryentity.bizstatus,treeentryentity.planstatus";

        Map<String, Map<String, String>> mftOrderMap = new HashMap<>(256);
        // One row comes back per matching tree entry, so an order with several entries gives
        // several rows sharing the header fields.
        QFilter qFilter = new QFilter("treeentryentity.id", "in", manuEntryId);
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "om_mftorder", selectFields, new QFilter[]{qFilter}, "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, String> entryMap = new HashMap<>(16);
                entryMap.put("id", row.getString("id"));
                entryMap.put("billno", row.getString("billno"));
                entryMap.put("billstatus", row.getString("billstatus"));
                entryMap.put("treeentryentity.id", row.getString("treeentryentity.id"));
                entryMap.put("bizstatus", row.getString("treeentryentity.bizstatus"));
                entryMap.put("planstatus", row.getString("treeentryentity.planstatus"));
                entryMap.put("seq", row.getString("treeentryentity.seq"));
                // Rows are keyed by tree entry id string, so a repeated id keeps only the last row
                // read.
                mftOrderMap.put(row.getString("treeentryentity.id"), entryMap);
            }
        }
        return mftOrderMap;
    }
}
