/*
 * Requires a second unit and a second-unit quantity on each "afterentity" sub-row whose material
 * has an auxptyunit. It walks each bill's billentry rows and, inside each, the afterentity
 * sub-rows, skipping sub-rows with no material1 or no masterid. Messages name the rows by 1-based
 * position and by the localized display names of both tables.
 */
package kd.scmc.im.validator.tpl;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * description: 转入物料辅助单位必录校验器
 */
public class AdjustUnit2ndMustInputValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : this.dataEntities) {
            this.checkUnit2nd(entity);
        }
    }

    /**
     * 转入物料启用辅助单位时候 辅助单位和数量（辅助单位）不允许为空
     *
     * @param entity 单据实体
     */
    private void checkUnit2nd(ExtendedDataEntity entity) {
        DynamicObject billEntity = entity.getDataEntity();

        DynamicObjectCollection col = billEntity.getDynamicObjectCollection("billentry");
        if (col == null || col.isEmpty()) {
            return;
        }

        // The display names come from the collection types, not from rows, so they are read once
        // per table and reused in every message.
        String entryName = col.getDynamicObjectType().getDisplayName().getLocaleValue();

        for (int i = 0; i < col.size(); i++) {
            DynamicObject row = (DynamicObject) col.get(i);
            DynamicObjectCollection afterEntries = row.getDynamicObjectCollection("afterentity");
            // The sub-table name is read for every entry row, even one with no sub-rows;
            // afterentity must therefore be non-null.
            String subEntryName = afterEntries.getDynamicObjectType().getDisplayName().getLocaleValue();

            int size = afterEntries.size();
            for (int j = 0; j < size; j++) {
                DynamicObject afterEntry = (DynamicObject) afterEntries.get(j);

                // 转入物料为空则不校验
                DynamicObject materialInvInfo = afterEntry.getDynamicObject("material1");
                if (materialInvInfo != null) {

                    // The material reference is reached through material1's masterid. A sub-row
                    // whose material1 has no masterid is skipped.
                    DynamicObject material = materialInvInfo.getDynamicObject("masterid");

                    if (material == null) {
                        continue;
                    }

                    DynamicObject auxptyUnit = material.getDynamicObject("auxptyunit");
                    // 物料未启用辅助单位则不校验
                    boolean isNotUsedUnit2nd = auxptyUnit == null;
                    if (isNotUsedUnit2nd) {
                        continue;
                    }

                    // 转入辅助单位
                    DynamicObject entryUnit2nd = afterEntry.getDynamicObject("unit2nd1");
                    // 转入辅助数量
                    BigDecimal qtyUnit2nd = afterEntry.getBigDecimal("qtyunit2nd1");

                    // 用compareTo判断零值，不受精度影响
                    if (entryUnit2nd == null || qtyUnit2nd == null || qtyUnit2nd.compareTo(BigDecimal.ZERO) == 0) {
                        // Loop indexes are zero-based, so the second sub-row of the first entry
                        // row is reported as row 1 and row 2. A negative quantity passes, because
                        // only null and zero are rejected.
                        String msg = String.format(
                            ResManager.loadKDString(
                                "第%1$s行%2$s对应的第%3$s行%4$s的物料已启用主辅单位，主辅单位和数量（主辅单位）不允许为空", "AdjustUnit2ndMustInputValidator_4",
                                "scmc-im-opplugin", new Object[0]),
                            i + 1, entryName, j + 1, subEntryName);
                        this.addMessage(entity, msg, ErrorLevel.Error);
                    }

                }

            }
        }
    }

}
