/*
 * Stops unaudit or delete of outsourcing, outsourcing-completion, production and production-return
 * inbound bills once their entries have been backflushed. All entry ids from every bill in the
 * batch are collected, and one query runs against the backflush entity that getLLDEntityKey maps
 * to the current entity key. That query looks for rows whose billentry.srcbillentryid is one of
 * those ids. checkBill then fails each bill that has a matching entry and lists the matching
 * 1-based rows in one message. Entity keys outside the four mapped ones give an empty result, so
 * nothing fails.
 */
package kd.scmc.im.opplugin.mdc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

import org.apache.commons.collections4.MapUtils;

/**
 * 委外入库单、委外完工入库单、生产入库单、生产退料入库单 删除、反审核检验
 */
public class OmInBillAuditOrUnauditOpValidator extends AbstractValidator {

    private static final String KEY_BILLENTRY = "billentry";

    @Override
    public void validate() {
        try (TraceSpan span = Tracer.create("OmInBillAuditOrUnauditOpValidator", "validate")) {
            String operationKey = this.getOperateKey();
            // Other operation keys skip both the query and the checks.
            if ("unaudit".equals(operationKey)
                    || "delete".equals(operationKey)) {
                // The ids are pooled across all bills so the whole batch needs only one query.
                Set<Long> srcBillEntryId = new HashSet<>(16);

                for (int i = 0; i < dataEntities.length; i++) {
                    DynamicObjectCollection entryCol =
                            dataEntities[i].getDataEntity().getDynamicObjectCollection(KEY_BILLENTRY);
                    for (DynamicObject object : entryCol) {
                        srcBillEntryId.add(object.getLong("id"));
                    }
                }

                Map<Long, Map<String, Object>> mftProOrderByIds = getMftProOrderByIds(srcBillEntryId);
                for (int i = 0; i < dataEntities.length; i++) {
                    checkBill(dataEntities[i], mftProOrderByIds);
                }
            }
        }
    }

    /**
     * Both branches run the same lookup; a bill of any other entity key is left unchecked.
     */
    private void checkBill(ExtendedDataEntity extendedDataEntity,
            Map<Long, Map<String, Object>> data) {
        // Collects the 1-based row numbers of entries whose id appears in the query result.
        List<Integer> unExistList = new ArrayList<Integer>(10);
        DynamicObject obj = extendedDataEntity.getDataEntity();
        if ("im_mdc_ominbill".equals(this.getEntityKey())
                || "im_mdc_omcmplinbill".equals(this.getEntityKey())) {
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection(KEY_BILLENTRY);
            for (int i = 0; i < entryCol.size(); i++) {
                DynamicObject entryObj = (DynamicObject) entryCol.get(i);
                Map<String, Object> map = data.get(entryObj.getLong("id"));
                // Each stored map always holds two keys, so finding the entry id is enough to
                // count the row.
                if (MapUtils.isNotEmpty(map)) {
                    unExistList.add(i + 1);
                }
            }

            if (!unExistList.isEmpty()) {
                // List.toString fills %s; for example, a hit on entries 1 and 3 gives "[1, 3]" in
                // one message for that bill.
                String errMsg = String.format(ResManager.loadKDString("第%s行分录已经倒冲，操作失败。",
                        "OmInBillAuditOrUnauditOpValidator_1", "scmc-mm-mdc", new Object[0]),
                        unExistList.toString());
                addErrorMessage(extendedDataEntity, errMsg);
            }
        } else if ("im_mdc_mftmanuinbill".equals(this.getEntityKey())
                || "im_mdc_mftreturnbill".equals(this.getEntityKey())) {
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection(KEY_BILLENTRY);
            for (int i = 0; i < entryCol.size(); i++) {
                DynamicObject entryObj = (DynamicObject) entryCol.get(i);
                Map<String, Object> map = data.get(entryObj.getLong("id"));
                if (MapUtils.isNotEmpty(map)) {
                    unExistList.add(i + 1);
                }
            }

            if (!unExistList.isEmpty()) {
                String errMsg = String.format(ResManager.loadKDString("第%s行分录已经倒冲，操作失败。",
                        "OmInBillAuditOrUnauditOpValidator_1", "scmc-mm-mdc", new Object[0]),
                        unExistList.toString());
                addErrorMessage(extendedDataEntity, errMsg);
            }
        }
    }

    /**
     * Results are keyed by source entry id; when several rows share an id the last one read
     * replaces the earlier ones, which is harmless because only presence is checked.
     */
    private Map<Long, Map<String, Object>> getMftProOrderByIds(Set<Long> srcBillEntryId) {
        Map<Long, Map<String, Object>> map = new HashMap<Long, Map<String, Object>>(16);
        String llDEntityKey = getLLDEntityKey();
        // An unmapped entity key returns an empty map, so checkBill finds no hits.
        if (StringUtils.isEmpty(llDEntityKey)) {
            return map;
        }

        String algoKey = "getMftProOrderByIds";
        QFilter filter =
                new QFilter("billentry.srcbillentryid",
                        "in", srcBillEntryId);
        // try-with-resources closes the DataSet even if reading a row fails.
        try (
                DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, llDEntityKey,
                        "id,billentry.srcbillentryid",
                        new QFilter[] {filter}, "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, Object> map1 = new HashMap<String, Object>(8);
                map1.put("id", row
                        .getString("id"));
                map1.put("billentry.srcbillentryid",
                        row.getLong("billentry.srcbillentryid"));
                map.put(row.getLong("billentry.srcbillentryid"),
                        map1);
            }
        }
        return map;
    }

    /**
     * Maps each inbound bill entity to the entity queried for backflush rows; an empty string
     * means none.
     */
    private String getLLDEntityKey() {
        String oldKey = "";
        if ("im_mdc_mftmanuinbill".equals(this.getEntityKey())) {
            oldKey = "im_mdc_mftproorder";
        } else if ("im_mdc_mftreturnbill".equals(this.getEntityKey())) {
            oldKey = "im_mdc_mftreturnorder";
        } else if ("im_mdc_ominbill".equals(this.getEntityKey())) {
            oldKey = "im_mdc_omproorder";
        } else if ("im_mdc_omcmplinbill".equals(this.getEntityKey())) {
            oldKey = "im_mdc_omoutbill";
        }
        return oldKey;
    }
}
