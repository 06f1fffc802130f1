/*
 * Checks a warehouse setup bill's operator and material entry tables for repeated references
 * before save. Each table is scanned once, and row seq numbers are grouped in a HashMap keyed by
 * the referenced primary key. Any key with more than one seq then yields a single error listing
 * all its rows. Operator rows without a user are ignored, while a material row with neither
 * material nor group reports an error and ends the material scan.
 */
package kd.scmc.im.validator.setup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * description: 仓库设置校验
 */
public class WarehouseSetupValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Each entity is checked on its own, so duplicates are only detected within one bill,
        // never across bills in the batch.
        for (ExtendedDataEntity entity : this.dataEntities) {
            // 业务员不能重复
            this.validateUser(entity);
            // 物料 物料分类 不能有重复的数据
            this.validateMaterial(entity);
        }

    }

    /**
     * 物料 物料分类 不能有重复的数据
     *
     * @param entity 仓库设置实体
     */
    private void validateMaterial(ExtendedDataEntity entity) {
        DynamicObject bill = entity.getDataEntity();
        DynamicObjectCollection cols = bill.getDynamicObjectCollection("materialentity");
        // An empty material table produces no messages at all, including no missing-material
        // error.
        if (cols.isEmpty()) {
            return;
        }
        // 物料对应行号
        Map<Long, List<Integer>> matIdAndSeqMap = new HashMap<>(cols.size());
        // 物料组对应行号
        Map<Long, List<Integer>> matGroIdAndSeqMap = new HashMap<>(cols.size());

        for (DynamicObject row : cols) {
            DynamicObject material = row.getDynamicObject("materialnumber");
            DynamicObject materialGroup = row.getDynamicObject("materialgrpnumber");
            int seq = row.getInt("seq");
            // Reports once and breaks, so later rows are never indexed. Duplicates are still
            // reported, but only among rows before the empty one.
            if (material == null && materialGroup == null) {
                this.addMessage(entity, ResManager.loadKDString("物料编码、物料分类编码不可同时为空。", "WarehouseSetupValidator_0",
                    "scmc-im-opplugin", new Object[0]), ErrorLevel.Error);
                break;
            }

            // A row may carry both a material and a group. Each is indexed in its own map, so the
            // row can count toward duplicates in either map.
            if (material != null) {
                // The cast assumes Long primary keys; any other key type throws
                // ClassCastException.
                Long materialId = (Long) material.getPkValue();
                List<Integer> seqs = matIdAndSeqMap.get(materialId);
                if (seqs == null) {
                    seqs = new ArrayList<>(16);
                    matIdAndSeqMap.put(materialId, seqs);
                }
                seqs.add(seq);
            }

            if (materialGroup != null) {
                Long matgroupId = (Long) materialGroup.getPkValue();
                List<Integer> seqs = matGroIdAndSeqMap.get(matgroupId);
                if (seqs == null) {
                    seqs = new ArrayList<>(16);
                    matGroIdAndSeqMap.put(matgroupId, seqs);
                }
                seqs.add(seq);
            }
        }

        // Each list is formatted through its toString. If rows 2 and 5 share a material, one
        // message reads "第 [2, 5] 行…", so there is one message per repeated material, not one per
        // row.
        for (List<Integer> seqs : matIdAndSeqMap.values()) {
            if (seqs.size() > 1) {
                String msg = String.format(
                    ResManager.loadKDString("物料设置：第 %1$s 行物料编码重复；", "WarehouseSetupValidator_7", "scmc-im-opplugin", new Object[0]),
                    seqs);
                this.addMessage(entity, msg, ErrorLevel.Error);
            }
        }

        for (List<Integer> seqs : matGroIdAndSeqMap.values()) {
            if (seqs.size() > 1) {
                String msg = String.format(
                    ResManager.loadKDString("物料设置：第 %1$s 行物料分类编码重复；", "WarehouseSetupValidator_8", "scmc-im-opplugin", new Object[0]),
                    seqs);
                this.addMessage(entity, msg, ErrorLevel.Error);
            }
        }

    }

    /**
     * 业务员不能重复
     *
     * @param entity 仓库设置实体
     */
    private void validateUser(ExtendedDataEntity entity) {
        DynamicObject bill = entity.getDataEntity();
        DynamicObjectCollection operators = bill.getDynamicObjectCollection("operatorentity");
        if (operators.size() != 0) {
            this.checkSameUser(operators, entity);
        }

    }

    /**
     * 检查业务员重复录入
     *
     * @param cols 业务员表体集合
     * @param e    仓库设置实体
     */
    private void checkSameUser(DynamicObjectCollection cols, ExtendedDataEntity e) {
        if (cols.isEmpty()) {
            return;
        }
        // 记录用户id出现的行号
        Map<Long, List<Integer>> operatorIdAndSeqMap = new HashMap<>(cols.size());

        for (DynamicObject entry : cols) {
            DynamicObject operator = entry.getDynamicObject("operatoruser");
            // A row with no operator chosen is skipped rather than reported, so blank rows never
            // count as duplicates.
            if (operator == null) {
                continue;
            }
            Object pkValue = operator.getPkValue();
            // The lookup uses the raw primary key, and the insert casts it to Long. Both use the
            // same value, so repeated users land in the same list.
            List<Integer> seqs = operatorIdAndSeqMap.get(pkValue);
            if (seqs == null) {
                seqs = new ArrayList<>(16);
                operatorIdAndSeqMap.put((Long) pkValue, seqs);
            }
            seqs.add(entry.getInt("seq"));
        }

        for (List<Integer> seqs : operatorIdAndSeqMap.values()) {
            if (seqs.size() > 1) {
                String msg = String.format(
                    ResManager.loadKDString("业务员设置：第 %1$s 行业务员重复；", "WarehouseSetupValidator_6", "scmc-im-opplugin", new Object[0]),
                    seqs);
                this.addMessage(e, msg, ErrorLevel.Error);
            }
        }
    }
}
