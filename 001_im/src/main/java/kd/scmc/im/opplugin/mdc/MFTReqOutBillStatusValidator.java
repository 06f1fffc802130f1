/*
 * Rejects audit and unaudit of material-issue bills whose linked work order rows do not have
 * business status A. validate collects work order entry ids, split by source type, from detail
 * rows that have a source stock entry or the isadd flag. getMftOrder loads those entries from
 * pom_mftorder or pom_mroorder into one map keyed by entry id text. checkBizStatus then walks the
 * detail rows again and adds an error for each failing row. Audit skips virtual bills, while
 * unaudit checks every bill.
 */
package kd.scmc.im.opplugin.mdc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.common.mdc.enums.BillTypeEnum;

/**
 * @desc: 物流领料出库单-状态校验插件
 */
public class MFTReqOutBillStatusValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The trace span is closed by try-with-resources when validation ends or throws.
        try (TraceSpan span = Tracer.create("MFTReqOutBillStatusValidator", "validate");) {
            String operate = this.getOperateKey();
            Set<Long> manuEntryId = new HashSet<>(16);
            Set<Long> mroManuEntryId = new HashSet<>(16);
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject obj = dataEntities[i].getDataEntity();
                // 明细行
                for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                    DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
                    // Only rows with a source stock entry id above zero or the isadd flag are
                    // collected; other rows find no order in the map later and are skipped.
                    if (entryObj.getLong("mainbillentryid") > 0 || entryObj.getBoolean("isadd")) {
                        // Rows from pom_mftstock are looked up among production orders and rows
                        // from pom_mrostock among repair orders, while any other source entity is
                        // ignored.
                        if ("pom_mftstock".equals(entryObj.getString("mainbillentity"))) {
                            manuEntryId.add(entryObj.getLong("manuentryid"));
                        } else if ("pom_mrostock".equals(entryObj.getString("mainbillentity"))) {
                            mroManuEntryId.add(entryObj.getLong("manuentryid"));
                        }
                    }
                }
            }
            Map<String, Map<String, String>> mftOrder = getMftOrder(manuEntryId, "pom_mftorder");
            // Both results share one map keyed by entry id, so an id returned by both queries
            // keeps the repair order row.
            mftOrder.putAll(getMftOrder(mroManuEntryId, "pom_mroorder"));
            // Any operation key other than audit or unaudit adds no errors.
            switch (operate) {
                case "audit":
                case "unaudit":
                    checkBizStatus(mftOrder, operate);
                    break;
            }
        }
    }

    /**
     * 校验生产工单的业务状态
     * @param mftOrder
     * @param operate
     */
    private void checkBizStatus(Map<String, Map<String, String>> mftOrder, String operate) {
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            // 明细行
            for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
                // The lookup key is manuentryid as text, which matches the keys that getMftOrder
                // builds from treeentryentity.id.
                Map<String, String> manuObj = mftOrder.get(entryObj.getString("manuentryid"));
                if (manuObj == null) {
                    continue;
                }
                // Only bizstatus A passes. For example, a row with B on a non-virtual bill adds
                // the audit error naming the order's billno and row seq, while a virtual bill
                // passes audit whatever the status.
                if ("audit".equals(operate) && !obj.getBoolean("isvirtualbill")
                        && !StringUtils.equals("A",  manuObj.get("bizstatus"))) {
                    String format = String.format(ResManager.loadKDString("%1$s对应的生产工单[%2$s]第%3$s行的业务状态不为正常，%4$s审核失败。",
                            "MFTReqOutBillStatusValidator_1", "scmc-mm-mdc"),
                            BillTypeEnum.getValue(this.entityKey),
                            manuObj.get("billno"),
                            manuObj.get("seq"),
                            BillTypeEnum.getValue(this.entityKey));
                    // Each failing detail row adds its own message, so one bill can carry several.
                    this.addErrorMessage(dataEntities[i], format);
                } else if ("unaudit".equals(operate) && !StringUtils.equals("A",  manuObj.get("bizstatus"))) {
                    String format = String.format(ResManager.loadKDString("%1$s对应的生产工单[%2$s]第%3$s行的业务状态不为正常，%4$s反审核失败。",
                            "MFTReqOutBillStatusValidator_2", "scmc-mm-mdc"),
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
        String algoKey = "queryMftOrder";
        String selectFields = "id,billno,treeentryentity.id,treeentryentity.bizstatus,treeentryentity.seq";
        Map<String, Map<String, String>> map = new HashMap<>(256);
        // The in filter limits the query to the entry ids gathered in validate.
        QFilter qFilter = new QFilter("treeentryentity.id", "in", manuEntryId);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entity, selectFields, new QFilter[] { qFilter }, "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, String> fields = new HashMap<>(16);
                fields.put("id", row.getString("id"));
                fields.put("billno", row.getString("billno"));
                fields.put("treeentryentity.id", row.getString("treeentryentity.id"));
                fields.put("bizstatus", row.getString("treeentryentity.bizstatus"));
                fields.put("seq", row.getString("treeentryentity.seq"));
                // Values are kept as strings and each result row is one tree entry keyed by its
                // id, so a repeated id keeps the last row read.
                map.put(row.getString("treeentryentity.id"), fields);
            }
        }
        // The map is a mutable HashMap, which validate needs for putAll.
        return map;
    }
}
