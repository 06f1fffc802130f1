/*
 * Checks adjustment bills on submit and attaches error messages rather than throwing, so all
 * problems in one bill are reported together. A bill with no business type gets one message and no
 * other check. Otherwise the keeper and owner rule runs on every before/after row pair, then one
 * rule set picked by the business type id. Each before row in billentry holds its after rows in
 * afterentity, and the rules limit that collection to one row, require listed fields to differ, or
 * require base quantities to balance. The serial-number rule also reads the serial relations saved
 * for the bill and compares the before and after sets per row pair.
 */
package kd.scmc.im.validator.adjustbill;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.helper.AdjustBillSubmitHelper;
import kd.scmc.im.consts.AdjustBillConst;

/**
 * 形态转换单提交验证
 *
 */
public class AdjustBillSubmitValidator extends AbstractValidator {

    /**
     * Row numbers in messages are the zero-based entry index plus one. A bill whose type id
     * matches none of the listed constants gets only the common check.
     */
    @Override
    public void validate() {
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject bizType = entity.getDataEntity().getDynamicObject("biztype");

            if (bizType == null) {
                this.addMessage(entity, ResManager.loadKDString("业务类型为空",
                        "AdjustBillSubmitValidator_0", "scmc-im-opplugin"), ErrorLevel.Error);
                // Skipping here also skips the common check, so a bill with no type reports only
                // this one message.
                continue;
            }

            // Runs before the type-specific rules, so one bill can collect messages from both.
            this.conmmonValidate(entity);

            Long bizTypeId = (Long) bizType.getPkValue();
            if (AdjustBillConst.BIZTYPE_MATERIALADJUST.equals(bizTypeId)) {
                this.validateByMaterialAdjust(entity);
            } else if (AdjustBillConst.BIZTYPE_LOTADJUST.equals(bizTypeId)) {
                this.validateByLotAdjust(entity);
            } else if (AdjustBillConst.BIZTYPE_STATUSADJUST.equals(bizTypeId)) {
                this.validateByStatusAdjust(entity);
            } else if (AdjustBillConst.BIZTYPE_SNADJUST.equals(bizTypeId)) {
                this.validateBySnAdjust(entity);
            } else if (AdjustBillConst.BIZTYPE_UNITADJUST.equals(bizTypeId)) {
                this.validateByUnitAdjust(entity);
            } else if (AdjustBillConst.BIZTYPE_INSPECTADJUST.equals(bizTypeId)) {
                this.validateByInspectAdjust(entity);
            }
        }
    }

    /**
     * An inspect adjustment allows at most one after row, and that row must differ from its before
     * row in at least one of the listed lot, date, warehouse, location and status fields. A before
     * row with no after rows passes.
     */
    private void validateByInspectAdjust(ExtendedDataEntity entity) {
        DynamicObject bill = entity.getDataEntity();
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");

        for (int i = 0; i < entrys.size(); i++) {

            DynamicObject entry = entrys.get(i);
            DynamicObjectCollection afterEntrys = entry.getDynamicObjectCollection("afterentity");

            // 检验转换不允许存在拆分
            if (afterEntrys.size() > 1) {
                this.addMessage(entity, ResManager.loadKDString(
                        "非检验转换，物料转换转换前行号为{0}的分录，转换后分录不允许有多条",
                        "AdjustBillSubmitValidator_26", "scmc-im-opplugin",
                        i + 1), ErrorLevel.Error);
            } else if (!afterEntrys.isEmpty()){
                // Reached only with exactly one after row, so index 0 is that row.
                DynamicObject afterEntry = afterEntrys.get(0);
                // 检验转换要有所修改
                boolean hasChange = AdjustBillSubmitHelper.hasChange(entry, afterEntry, "lotnumber", "producedate", "expirydate", "warehouse", "location", "invstatus");
                if (!hasChange) {
                    this.addMessage(entity, ResManager.loadKDString("转换后行号为{0}的所有维度与转换前全部相同，请修改。",
                            "AdjustBillSubmitValidator_25", "scmc-im-opplugin", i + 1), ErrorLevel.Error);
                }
            }
        }
    }

    /**
     * Null or empty collections are skipped. Every after row of every before row is compared on
     * keeper type, keeper, owner type and owner. Each differing after row adds its own message, so
     * a row split into three that all differ gives three messages with the same row number.
     */
    private void conmmonValidate(ExtendedDataEntity entity) {
        DynamicObject bill = entity.getDataEntity();
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
        if(entrys == null || entrys.size() == 0){
            return;
        }
        for (int i = 0; i < entrys.size(); i++) {

            DynamicObject entry = entrys.get(i);
            DynamicObjectCollection afterEntrys = entry.getDynamicObjectCollection("afterentity");

            // A before row with no after rows has nothing to compare.
            if(afterEntrys == null || afterEntrys.size() == 0){
                continue;
            }

            for (int j = 0; j < afterEntrys.size(); j++) {
                DynamicObject afterEntry = afterEntrys.get(j);

                // 货主、保管者及其类型必须相同
                boolean hasChange = AdjustBillSubmitHelper.hasChange(entry, afterEntry,
                        "keepertype", "keeper", "ownertype", "owner");
                if (hasChange) {
                    this.addMessage(entity,
                            ResManager.loadKDString(
                                    "转换前行号为{0}的分录与转换后分录中的出库库存类型、出库库存状态、出库货主类型\t出库货主、出库保管者类型、出库保管者存在不一致",
                                    "AdjustBillSubmitValidator_3",
                                    "scmc-im-opplugin", i + 1),
                            ErrorLevel.Error);
                }
            }
        }

    }

    /**
     * 物料转换验证
     * @param entity
     */
    private void validateByMaterialAdjust(ExtendedDataEntity entity) {
        DynamicObject bill = entity.getDataEntity();
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");

        // Splits are allowed here, so every after row is checked. Each after row whose material
        // the helper's compareTo reports as matching the before row adds its own message.
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);

            DynamicObject material = entry.getDynamicObject("material");
            DynamicObjectCollection afterEntrys = entry.getDynamicObjectCollection("afterentity");

            for (int j = 0; j < afterEntrys.size(); j++) {
                DynamicObject afterEntry = afterEntrys.get(j);
                DynamicObject subMaterial = afterEntry.getDynamicObject("material1");
                if (AdjustBillSubmitHelper.compareTo(material, subMaterial)) {
                    this.addMessage(entity,
                            ResManager.loadKDString("转换前行号为{0}的分录与转换后分录中的物料存在一致，请修改为不一致",
                                    "AdjustBillSubmitValidator_28", "scmc-im-opplugin", i + 1),
                            ErrorLevel.Error);
                }
            }
        }
    }

    private void validateByStatusAdjust(ExtendedDataEntity entity) {
        DynamicObject bill = entity.getDataEntity();
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");

        // More than one after row is reported, and the change check is then skipped. Otherwise the
        // single after row, if present, must differ in inventory status or inventory type.
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            DynamicObjectCollection afterEntrys = entry.getDynamicObjectCollection("afterentity");
            // 不允许拆分
            if (afterEntrys.size() > 1) {
                this.addMessage(entity,
                        ResManager.loadKDString("非批次转换，物料转换转换前行号为{0}的分录，转换后分录不允许有多条。",
                                "AdjustBillSubmitValidator_27", "scmc-im-opplugin", i + 1),
                        ErrorLevel.Error);
            }else {
                for (int j = 0; j < afterEntrys.size(); j++) {
                    DynamicObject afterEntry = afterEntrys.get(j);
                    // 要有修改
                    boolean hasChange = AdjustBillSubmitHelper.hasChange(entry, afterEntry, "invstatus", "invtype");
                    if (!hasChange) {
                        this.addMessage(entity,
                                ResManager.loadKDString("转换前行号为{0}的分录与转换后分录中的库存状态和库存类型存在一致，请修改为不一致",
                                        "AdjustBillSubmitValidator_29", "scmc-im-opplugin", i + 1),
                                ErrorLevel.Error);
                    }
                }
            }
        }
    }

    private void validateByLotAdjust(ExtendedDataEntity entity) {
        DynamicObject bill = entity.getDataEntity();
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");

        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            DynamicObjectCollection afterEntrys = entry.getDynamicObjectCollection("afterentity");
            BigDecimal baseQty = entry.getBigDecimal("baseqty");
            // Running total of after-row base quantities, checked against the before row once the
            // loop ends. Before 10 split into 4 and 6 gives 10 and no message. No after rows gives
            // 0 and a message unless the before quantity is also 0.
            BigDecimal totleBaseQty = BigDecimal.ZERO;

            for (int j = 0; j < afterEntrys.size(); j++) {
                DynamicObject afterEntry = afterEntrys.get(j);

                BigDecimal afterBaseQty = afterEntry.getBigDecimal("baseqty1");

                totleBaseQty = totleBaseQty.add(afterBaseQty);

                // 批号必须不同
                boolean hasChange = AdjustBillSubmitHelper.hasChange(entry, afterEntry, "lotnumber");
                // Every after row must carry a lot number different from its before row, checked
                // row by row.
                if (!hasChange) {
                    this.addMessage(entity,
                            ResManager.loadKDString("转换前行号为{0}分录的批号相同，请修改",
                                    "AdjustBillSubmitValidator_21", "scmc-im-opplugin", i + 1),
                            ErrorLevel.Error);
                }
            }

            // 拆分入库,转换前后相等
            if (totleBaseQty.compareTo(baseQty) != 0) {
                // compareTo ignores scale, so 10 and 10.00 count as equal here, where equals would
                // not.
                this.addMessage(entity,
                        ResManager.loadKDString("批次转换前行号为{0}的分录与转换后分录的合计数量不一致，请修改",
                                "AdjustBillSubmitValidator_24", "scmc-im-opplugin", i + 1),
                        ErrorLevel.Error);
            }
        }
    }

    private void validateByUnitAdjust(ExtendedDataEntity entity) {
        DynamicObject bill = entity.getDataEntity();
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");

        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            DynamicObjectCollection afterEntrys = entry.getDynamicObjectCollection("afterentity");
            // 不允许拆分
            if (afterEntrys.size() > 1) {
                this.addMessage(entity,
                        ResManager.loadKDString("非批次转换，物料转换转换前行号为{0}的分录，转换后分录不允许有多条。",
                                "AdjustBillSubmitValidator_27", "scmc-im-opplugin", i + 1),
                        ErrorLevel.Error);
            }else {
                // Only zero or one after row reaches this branch, so the total is that row's
                // baseqty1 or zero.
                BigDecimal baseQty = entry.getBigDecimal("baseqty");
                BigDecimal totleBaseQty = BigDecimal.ZERO;
                for (int j = 0; j < afterEntrys.size(); j++) {
                    DynamicObject afterEntry = afterEntrys.get(j);

                    BigDecimal afterBaseQty = afterEntry.getBigDecimal("baseqty1");
                    totleBaseQty = totleBaseQty.add(afterBaseQty);

                    // 计量单位必须不同
                    boolean hasChange = AdjustBillSubmitHelper.hasChange(entry, afterEntry, "unit");
                    // The after row must use a different unit than the before row.
                    if (!hasChange) {
                        this.addMessage(entity,
                                ResManager.loadKDString("转换前行号为{0}分录的计量单位相同，请修改",
                                        "AdjustBillSubmitValidator_22", "scmc-im-opplugin", i + 1),
                                ErrorLevel.Error);
                    }

                }

                // 拆分入库,转换前后相等
                if (totleBaseQty.compareTo(baseQty) != 0) {
                    // The comparison is on base-unit quantities, so a unit change must leave the
                    // base quantity unchanged. Before 12 with after 12 passes; before 12 with
                    // after 1 is reported even though the unit differs.
                    this.addMessage(entity,
                            ResManager.loadKDString("转换前行号为{0}的分录与转换后分录中的物料基本计量单位数量不一致，请修改",
                                    "AdjustBillSubmitValidator_23", "scmc-im-opplugin", i + 1),
                            ErrorLevel.Error);
                }
            }
        }
    }

    // 序列号转换：转换前后分录不允许拆分，且对应分录的序列号不能相同
    private void validateBySnAdjust(ExtendedDataEntity entity) {
        DynamicObject bill = entity.getDataEntity();
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");

        // 前后双方的分录id
        Map<Long, Long> before2AfterIdMap = new LinkedHashMap<>(entrys.size());

        // The LinkedHashMap keeps before rows in bill order, which the later seq numbering
        // follows. A before row with several after rows is still recorded, paired with its first
        // after row.
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            DynamicObjectCollection afterEntrys = entry.getDynamicObjectCollection("afterentity");

            // 不能多拆分
            if (afterEntrys.size() > 1) {
                this.addMessage(entity, ResManager.loadKDString(
                        "非批次转换，物料转换转换前行号为{0}的分录，转换后分录不允许有多条。",
                        "AdjustBillSubmitValidator_27", "scmc-im-opplugin",
                        i + 1), ErrorLevel.Error);
            }

            // Rows with no after row, or a null first one, stay out of the map and so out of the
            // serial comparison.
            if (afterEntrys.isEmpty() || afterEntrys.get(0) == null) {
                continue;
            }
            // 由于不允许多拆，只会有一行记录
            Long afterId = afterEntrys.get(0).getLong("id");
            before2AfterIdMap.put(entry.getLong("id"), afterId);
        }

        // The relation query matches on this validator's entity key as the bill type, together
        // with the bill id.
        String billType = this.getEntityKey();
        Long pkValue = bill.getLong("id");

        // An id of 0 ends the method before the query, so only the split check above applies.
        if (pkValue == 0l) {
            return;
        }

        QFilter filter = new QFilter("billtype", "=", billType).and("billid", "=",
                pkValue);

        // Returns one row per serial number, each carrying the entry id it is linked to.
        DataSet billSNRelations = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "sbs_billsnrelation", "entryid,entryentity.snnumber snnumber", filter.toArray(), "");

        Map<Long, Set<String>> snRelationMap = new HashMap<>(16);

        // Groups serial numbers into one set per entry id. putIfAbsent creates the set the first
        // time an id is seen, and a repeated serial number for the same entry collapses into one.
        for (Row billSNRelation : billSNRelations) {

            Long entryId = billSNRelation.getLong("entryid");
            snRelationMap.putIfAbsent(entryId, new HashSet<>());
            snRelationMap.get(entryId).add(billSNRelation.getString("snnumber"));
        }

        // seq counts the map pairs from 1 in insertion order. It is also raised on the skip path
        // so it stays aligned with the pair position.
        int seq = 1;
        for (Map.Entry<Long, Long> idEntry : before2AfterIdMap.entrySet()) {
            Long beforeId = idEntry.getKey();
            Long afterId = idEntry.getValue();

            Set<String> beforeSnIds = snRelationMap.get(beforeId);
            Set<String> afterSnIds = snRelationMap.get(afterId);
            // A pair with no saved serial numbers on either side is not compared.
            if (beforeSnIds == null || afterSnIds == null) {
                seq++;
                continue;
            }

            // Merges the before set into the after set held in the map, so the size of the union
            // shows any overlap. Before {A,B} with after {C,D} gives 4, which is not below 2*2, so
            // no message. After {B,C} gives {A,B,C}, 3 < 4, so a message.
            afterSnIds.addAll(beforeSnIds);

            if (afterSnIds.size() < beforeSnIds.size() * 2) {
                // addErrorMessage is used here instead of addMessage with an explicit ErrorLevel.
                this.addErrorMessage(entity, ResManager.loadKDString("转换前物料明细第{0}行与对应转换后物料明细的序列号不能相同。",
                        "AdjustBillSubmitValidator_19", "scmc-im-opplugin",
                        seq));
            }

            seq++;
        }
    }
}
