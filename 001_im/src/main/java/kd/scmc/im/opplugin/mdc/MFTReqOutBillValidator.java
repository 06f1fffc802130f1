/*
 * Validates audit and unaudit of material-issue bills against the production or repair work orders
 * and stock lists that their detail rows point to. validate gathers work order entry ids for rows
 * from pom_mftstock or pom_mrostock. It also gathers stock entry ids for those rows that have a
 * source stock entry or the isadd flag. getMftOrder loads the orders into one map keyed by entry
 * id text. Audit then runs checkAudit, which loads stock entries through MftReqOutBillUtil and
 * checks order status and return quantities. Unaudit runs checkPomMftOrder, which checks order and
 * plan status. Each failing detail row adds its own error to its bill.
 */
package kd.scmc.im.opplugin.mdc;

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
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.common.mdc.enums.BillTypeEnum;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @desc: 物流领料出库单-审核、反审插件校验
 */
public class MFTReqOutBillValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The trace span closes when validation ends or throws.
        try (TraceSpan span = Tracer.create("MFTReqOutBillValidator", "validate");) {
            String operate = this.getOperateKey();
            Set<Long> manuEntryId = new HashSet<>(16);
            Set<Long> mroManuEntryId = new HashSet<>(16);
            Set<Long> mainBillEntryId = new HashSet<>(16);
            Set<Long> mroMainBillEntryId = new HashSet<>(16);
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject obj = dataEntities[i].getDataEntity();
                // 明细行
                for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                    DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
                    // Rows without a source stock entry and not flagged as added are left out of
                    // the stock id sets. Their work order ids are still collected.
                    boolean hasStock = entryObj.getLong("mainbillentryid") > 0 || entryObj.getBoolean("isadd");
                    // Rows whose mainbillentity is neither pom_mftstock nor pom_mrostock add no
                    // ids, so their work order is not queried.
                    if ("pom_mftstock".equals(entryObj.getString("mainbillentity"))) {
                        if (hasStock) {
                            mainBillEntryId.add(entryObj.getLong("mainbillentryid"));
                        }
                        // The work order entry id is collected for every row of a known source
                        // type, whether or not it has a stock entry, since both checks look up the
                        // order for each row.
                        manuEntryId.add(entryObj.getLong("manuentryid"));
                    } else if ("pom_mrostock".equals(entryObj.getString("mainbillentity"))) {
                        if (hasStock) {
                            mroMainBillEntryId.add(entryObj.getLong("mainbillentryid"));
                        }
                        mroManuEntryId.add(entryObj.getLong("manuentryid"));
                    }
                }
            }
            Map<String, Map<String, String>> mftOrder = getMftOrder(manuEntryId, "pom_mftorder");
            // Production and repair order rows share one map keyed by entry id text, so an id
            // returned by both keeps the repair row.
            mftOrder.putAll(getMftOrder(mroManuEntryId, "pom_mroorder"));
            // Operations other than audit and unaudit run no checks here.
            switch (operate) {
                case "audit":
                    checkAudit(mainBillEntryId, mroMainBillEntryId, mftOrder);
                    break;
                case "unaudit":
                    checkPomMftOrder(mftOrder);
                    break;
            }
        }
    }

    /**
     * 物流领料出库单审核时校验
     * @param mainBillEntryId 物流领单据分录主键
     * @param mroMainBillEntryId 维修物流领单据分录主键
     * @param mftOrder 生产、维修工单
     */
    private void checkAudit(Set<Long> mainBillEntryId, Set<Long> mroMainBillEntryId, Map<String, Map<String, String>> mftOrder) {
        // Stock entries from pom_mftstock and pom_mrostock are merged into one map, which is read
        // below by the text form of mainbillentryid.
        Map<String, Map<String, Object>> mftStock = MftReqOutBillUtil.getMftStockByMainBillEntryIds(mainBillEntryId, "pom_mftstock");
        mftStock.putAll(MftReqOutBillUtil.getMftStockByMainBillEntryIds(mroMainBillEntryId, "pom_mrostock"));
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            // 明细行
            for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
                // A manubillid of zero means the row has no work order, so the row gets an error
                // and no further check runs for it.
                if (0L == entryObj.getLong("manubillid")) {
                    this.addErrorMessage(dataEntities[i],
                            String.format(ResManager.loadKDString("第[%1$s]行分录生产工单为空，请检查数据的正确性。",
                                    "MFTReqOutBillValidator_14", "scmc-mm-mdc"), j + 1));
                    continue;
                }
                // 判断是否存在对应的生产、维修工单
                Map<String, String> manuObj = mftOrder.get(entryObj.getString("manuentryid"));
                // The order is missing when its entry id was not gathered or the query did not
                // return it.
                if (manuObj == null) {
                    this.addErrorMessage(dataEntities[i],
                            String.format(ResManager.loadKDString("第[%1$s]行分录生产工单不存在，不允许审核。",
                                    "MFTReqOutBillValidator_15", "scmc-mm-mdc"), j + 1));
                    // 生产工单不为审核状态，不允许审核
                } else if (!"C".equals(manuObj.get("billstatus"))) {
                    this.addErrorMessage(dataEntities[i],
                            String.format(ResManager.loadKDString("第[%1$s]行分录生产工单不为审核状态，不允许审核。",
                                    "MFTReqOutBillValidator_16", "scmc-mm-mdc"), j + 1));
                } else if (obj.getDynamicObject("invscheme").getDynamicObject("transceivertype") != null) {
                    DynamicObject transObj = obj.getDynamicObject("invscheme").getDynamicObject("transceivertype");
                    // The transceiver type is reloaded from cache by primary key so that its
                    // bizdirection and transceiver fields can be read.
                    transObj = BusinessDataServiceHelper
                            .loadSingleFromCache(transObj.getPkValue(), transObj.getDataEntityType().getName());
                    // 校验来源单据
                    if (null == entryObj.getString("mainbillentity") || "".equals(entryObj.getString("mainbillentity"))) {
                        this.addErrorMessage(dataEntities[i],
                                String.format(ResManager.loadKDString("第[%1$s]行分录来源单据为空，请检查数据的正确性。",
                                        "MFTReqOutBillValidator_18", "scmc-mm-mdc"), j + 1));
                        continue;
                    }
                    // 校验补料数量
                    Map<String, Object> stockObj = mftStock.get(entryObj.getString("mainbillentryid"));
                    // 存在对应的备料清单时才校验，否则不用校验
                    if (null != stockObj) {
                        // The stock entry's actual issued, rejected and feeding quantities drive
                        // the return quantity check below.
                        BigDecimal actQty = (BigDecimal) stockObj.get("stockentry.actissueqty");
                        BigDecimal rejQty = (BigDecimal) stockObj.get("stockentry.rejectedqty");
                        BigDecimal feedQty = (BigDecimal) stockObj.get("stockentry.feedingqty");
                        // No check applies when the entry has overissuecontrl B and the type has
                        // bizdirection 0 with transceiver 1, or when iscannegative is anything
                        // other than Boolean.FALSE, null included.
                        if (("B".equals(stockObj.get("stockentry.overissuecontrl")) && "0".equals(transObj.getString("bizdirection"))
                                && "1".equals(transObj.getString("transceiver")))
                                || !Boolean.FALSE.equals(stockObj.get("stockentry.iscannegative"))) {
                            // 无需校验
                        } else if ((("1".equals(transObj.getString("bizdirection"))) && ("0".equals(transObj.getString("transceiver"))))
                                && ((entryObj.getBigDecimal("baseqty")).add(rejQty).subtract(feedQty)).compareTo(actQty) > 0) {
                            // The error applies only for bizdirection 1 with transceiver 0, when
                            // baseqty plus rejected minus feeding is above actual issued. For
                            // example, baseqty 5, rejected 2 and feeding 1 give 6, which fails
                            // against actual 5 but passes against 6. Quantities are shown with
                            // trailing zeros stripped, so 5.00 reads 5.
                            this.addErrorMessage(dataEntities[i],
                                    String.format(ResManager.loadKDString("第[%1$s]行分录退料数量[%2$s]-组件清单补料数量[%3$s]超过组件清单实发数量[%4$s]，不允许审核。",
                                            "MFTReqOutBillValidator_19", "scmc-mm-mdc"), j + 1,
                                            entryObj.getBigDecimal("baseqty").stripTrailingZeros().toPlainString(),
                                            feedQty.stripTrailingZeros().toPlainString(),
                                            actQty.stripTrailingZeros().toPlainString()));
                        }
                    }
                }
            }
        }
    }

    /**
     * 物流领料出库单反审时校验
     * @param mftOrder 生产、维修工单
     */
    private void checkPomMftOrder(Map<String, Map<String, String>> mftOrder) {
        // Unaudit repeats the work order presence and audit status checks, then also requires plan
        // status C.
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            // 明细行
            for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
                // A zero manubillid adds an error and skips the rest of that row's checks.
                if (0L == entryObj.getLong("manubillid")) {
                    this.addErrorMessage(dataEntities[i],
                            String.format(ResManager.loadKDString("第[%1$s]行分录生产工单为空,请检查数据的正确性。",
                                    "MFTReqOutBillValidator_20", "scmc-mm-mdc"), j + 1));
                    continue;
                }
                // 判断是否存在对应的生产、维修工单
                Map<String, String> manuObj = mftOrder.get(entryObj.getString("manuentryid"));
                if (manuObj == null) {
                    this.addErrorMessage(dataEntities[i],
                            String.format(ResManager.loadKDString("第[%1$s]行分录生产工单不存在，不允许审核。",
                                    "MFTReqOutBillValidator_15", "scmc-mm-mdc"), j + 1));
                } else if (!"C".equals(manuObj.get("billstatus"))) {
                    // Any bill status other than C, null included, adds this error before plan
                    // status is looked at.
                    this.addErrorMessage(dataEntities[i],
                            String.format(ResManager.loadKDString("第[%1$s]行分录生产工单不为审核状态,不允许审核。",
                                    "MFTReqOutBillValidator_21", "scmc-mm-mdc"), j + 1));
                    // 工单行计划状态不为下达时，不允许反审核
                } else if (!StringUtils.equals("C", manuObj.get("planstatus"))) {
                    // commons-lang3 StringUtils.equals treats a null planstatus as different from
                    // C, so such a row fails; the message names the order's billno and row seq.
                    String format = String.format(ResManager.loadKDString("%1$s对应的生产工单%2$s第%3$s行的计划状态不为下达，%4$s反审核失败。",
                            "MFTReqOutBillValidator_22", "scmc-mm-mdc"),
                            BillTypeEnum.getValue(this.entityKey),
                            manuObj.get("billno"),
                            manuObj.get("seq"),
                            BillTypeEnum.getValue(this.entityKey));
                    this.addErrorMessage(dataEntities[i], format);
                }
            }
        }
    }

    /**
     * 生产工单MapList
     * @param manuEntryId 生产工单明细
     * @param entity 生产/维修工单
     * @return Map<String,Map<String,String>>
     */
    private Map<String, Map<String, String>> getMftOrder(Set<Long> manuEntryId, String entity) {
        // Queries the tree entries of production or repair orders, depending on entity, whose ids
        // are in the given set.
        String algoKey = "queryMftOrder";
        // Of these columns, the map keeps the order id, billno and billstatus, plus the entry id,
        // bizstatus, planstatus and seq.
        String selectFields = "id,billno,billstatus,treeentryentity.id,treeentryentity.seq,treeentryentity.producttype,treeentryentity.material,treeentryentity.iscontrolqty,treeentryentity.inwarmax,"
                + "treeentryentity.inwarmin,treeentryentity.quainwaqty,treeentryentity.waitcheckqty,treeentryentity.unquainwaqty,treeentryentity.scrinwaqty,treeentryentity.bizstatus,"
                + "treeentryentity.planstatus";
        Map<String, Map<String, String>> map = new HashMap<>(256);
        QFilter qFilter = new QFilter("treeentryentity.id", "in", manuEntryId);
        // The DataSet is closed by try-with-resources once all rows are read.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entity, selectFields, new QFilter[] { qFilter }, "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, String> fields = new HashMap<>(16);
                fields.put("id", row.getString("id"));
                fields.put("billno", row.getString("billno"));
                fields.put("billstatus", row.getString("billstatus"));
                fields.put("treeentryentity.id", row.getString("treeentryentity.id"));
                fields.put("bizstatus", row.getString("treeentryentity.bizstatus"));
                fields.put("planstatus", row.getString("treeentryentity.planstatus"));
                fields.put("seq", row.getString("treeentryentity.seq"));
                // Each entry is keyed by its id as text to match the getString lookups in both
                // checks, so a repeated id keeps the last row read.
                map.put(row.getString("treeentryentity.id"), fields);
            }
        }
        // The HashMap is mutable, which validate relies on for putAll.
        return map;
    }
}
