/*
 * Checks the joint and by-product receipt bill im_mdc_mftmanuinbill on submit, submit-and-new and
 * audit. Every added row whose product type is not C must have a material production record in the
 * bill's production org that is marked as joint product, enabled and in status C. validate groups
 * the material master ids of those rows by production org. getMaterialMftInfo loads the matching
 * records for one org in one query, and validJointProduct walks that org's bills and reports each
 * such row whose master id has no record.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.common.mdc.utils.MDCDyObjUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 
 * @ClassName ManuFactureorderInwarehsJoinProductValidator
 * @Description 完工入库单 提交、审核时校验:
 *              校验入库单中新增的物料明细行，是否存在“物料生产信息”，且其“可联副产品”为是、已启用、状态为审核
 *              如果没有则不允许提交、审核
 */
public class ManuFactureorderInwarehsJoinProductValidator extends AbstractValidator {
    @Override
    public void validate() {
        try (TraceSpan step = Tracer.create("ManuFactureorderInwarehsJoinProductValidator", "validate")) {
            String operate = this.getOperateKey();
            // Only these three operation keys run the check; save, delete and every other key fall
            // to default and pass.
            switch (operate) {
                case "submit":
                case "submitandnew":
                case "audit":
                    // 校验入库单中对应的物料明细行
                    Map<Long, DynamicObject> orgs = new HashMap<Long, DynamicObject>(16);
                    Map<Long, Set<Long>> orgMaterialIds = new HashMap<Long, Set<Long>>(16);
                    // entityKey is the validator's bound entity; for any other bill type both maps
                    // stay empty and nothing is reported.
                    if ("im_mdc_mftmanuinbill".equals(entityKey)) { // 联副产品完工入库单
                        // 获取生产组织(范围内)中,联副产品物料的 masterId
                        for (ExtendedDataEntity dataEntity : dataEntities) {
                            DynamicObject obj = dataEntity.getDataEntity();
                            DynamicObjectCollection col = obj.getDynamicObjectCollection("billentry");
                            // Each bill is checked against its own production org; bills without
                            // one are skipped.
                            DynamicObject productionorg = obj.getDynamicObject("productionorg");
                            if (productionorg == null) {
                                continue;
                            }
                            // Keeps one org object per id, so each org is queried once however
                            // many bills share it.
                            orgs.put(productionorg.getLong("id"), productionorg);
                            // computeIfAbsent gives every org in orgs a set, possibly empty, so
                            // the lookup before getMaterialMftInfo never yields null.
                            Set<Long> materialMasterIds = orgMaterialIds.computeIfAbsent(productionorg.getLong("id"),
                                    k -> new HashSet<Long>(16));
                            for (DynamicObject eColRow : col) {
                                boolean isadd = eColRow.getBoolean("isadd");
                                String productType = eColRow.getString("producttype");
                                // This must stay the same row rule as in validJointProduct, or
                                // rows would be checked against ids that were never queried. For
                                // example, an added row of type C is neither queried nor reported.
                                if (isadd && !"C".equals(productType)) {
                                    materialMasterIds.add(MDCDyObjUtil.getDyObjId(eColRow.get("materialmasterid")));
                                }
                            }
                        }

                        // Bills without a production org are not checked and raise no error.
                        for (Map.Entry<Long, DynamicObject> org : orgs.entrySet()) {
                            // Runs one query per org. An org whose bills have no qualifying rows
                            // gets an empty set and an empty map, and validJointProduct then finds
                            // no row to report.
                            Map<Long, Map<String, Object>> data = getMaterialMftInfo(orgMaterialIds.get(org.getKey()),
                                    org.getValue());
                            validJointProduct(data, org.getKey());
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 获取物料生产信息
     * 
     * @param materialMasterIds 物料id
     * @param productionorg 生产组织
     * @return Map<materialMasterid, Map<字段，值>>
     */
    private Map<Long, Map<String, Object>> getMaterialMftInfo(Set<Long> materialMasterIds,
            DynamicObject productionorg) {
        String algoKey = "getMaterialMftInfo";
        // The map is sized from the input before the empty check. A qualifying row whose id is
        // absent from this result is what triggers the error.
        Map<Long, Map<String, Object>> map = new HashMap<Long, Map<String, Object>>(materialMasterIds.size());
        if (CollectionUtils.isEmpty(materialMasterIds)) {
            return map;
        }
        QFilter qFilter = new QFilter("masterid", "in", materialMasterIds);
        // Limits records to those the base data rules make visible to this production org, so a
        // record visible only to another org counts as missing.
        qFilter.and(BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", productionorg.getLong("id")));
        qFilter.and(new QFilter("isjointproduct", "=", Boolean.TRUE)); // 可联副产品
        qFilter.and(new QFilter("enable", "=", Boolean.TRUE)); // 仅限启用数据
        qFilter.and(new QFilter("status", "=", "C")); // 仅限审核数据

        // Only ids and the flag are read, because the caller only tests whether an entry exists
        // for a master id.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "bd_materialmftinfo",
                "id,masterid,isjointproduct", new QFilter[] {qFilter}, "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, Object> map1 = new HashMap<String, Object>(8);
                map1.put("id", row.getLong("id"));
                map1.put("masterid", row.getLong("masterid"));
                map1.put("isjointproduct", row.getBoolean("isjointproduct"));
                // Keyed by masterid, so if two records share a master id the later one replaces
                // the earlier.
                map.put(row.getLong("masterid"), map1);
            }
        }
        return map;
    }

    /**
     * 校验联副产品记录
     * 
     * @param data
     */
    private void validJointProduct(Map<Long, Map<String, Object>> data, Long orgId) {
        for (ExtendedDataEntity extDataEntity : dataEntities) {
            DynamicObject manuInBill = extDataEntity.getDataEntity();
            DynamicObject billOrg = manuInBill.getDynamicObject("productionorg");
            // dataEntities holds bills of all orgs, so this keeps only the bills of the org whose
            // data was loaded; a bill without an org never matches.
            if (billOrg == null || !orgId.equals(billOrg.getLong("id"))) {
                continue;
            }
            // Tests the bill's own type name here, whereas validate tested the validator's entity
            // key.
            if ("im_mdc_mftmanuinbill".equals(manuInBill.getDataEntityType().getName())) {
                DynamicObjectCollection entryCol = manuInBill.getDynamicObjectCollection("billentry");
                // Uses an indexed loop so that j + 1 can be reported as the 1-based row number.
                for (int j = 0; j < entryCol.size(); j++) {
                    DynamicObject eColRow = (DynamicObject) entryCol.get(j);
                    Boolean isadd = eColRow.getBoolean("isadd");
                    Long materialmasterid = MDCDyObjUtil.getDyObjId(eColRow.get("materialmasterid"));
                    String producttype = eColRow.getString("producttype");
                    // 联副产品
                    if (isadd && !"C".equals(producttype)) {
                        Map<String, Object> map = data.get(materialmasterid);
                        // MapUtils.isEmpty also treats a null lookup as empty, so a master id with
                        // no record in this org fails.
                        if (MapUtils.isEmpty(map)) {
                            String format = String.format(ResManager.loadKDString(
                                    "生产组织未创建完工入库单第%1$s行物料明细【%2$s】的物料生产信息或者可联副产品属性。",
                                    "ManuFactureorderInwarehsJoinProductValidator_1", "scmc-mm-mdc", new Object[0]),
                                    j + 1, eColRow.getString("materialname"));
                            // Adds one message per failing row, all attached to the same bill.
                            this.addErrorMessage(extDataEntity, format);
                        }
                    }
                }
            }

        }
    }

}
