/*
 * Submit check for bills of the other-adjust business type. Each before row may have at most one
 * after row. That row must differ from it in at least one of auxiliary property, produce date,
 * expiry date, project, configured code or tracking number. Bills with no business type or another
 * type are skipped without a message, and each problem is attached as an error message rather than
 * thrown.
 */
package kd.scmc.im.validator.adjustbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scmc.im.business.helper.AdjustBillSubmitHelper;
import kd.scmc.im.consts.AdjustBillConst;

/**
 * 其他转换：不可有拆分记录，且辅助属性、日期、项目号、配置号、跟踪号须有修改
 */
public class AdjustConfigCodeTrackNumValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject bizType = entity.getDataEntity().getDynamicObject("biztype");
            // No message is added for a missing type; the bill is simply not checked.
            if (bizType == null) {
                continue;
            }
            Long bizTypeId = (Long) bizType.getPkValue();
            if (AdjustBillConst.BIZTYPE_OTHERADJUST.equals(bizTypeId)) {
                this.validateByOtherAdjust(entity);
            }
        }
    }

    private void validateByOtherAdjust(ExtendedDataEntity entity) {
        DynamicObject bill = entity.getDataEntity();
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");

        // Messages use the zero-based entry index plus one as the row number.
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            DynamicObjectCollection afterEntrys = entry.getDynamicObjectCollection("afterentity");
            // 不允许拆分
            if (afterEntrys.size() > 1) {
                this.addMessage(entity,
                        ResManager.loadKDString("非批次转换，物料转换转换前行号为{0}的分录，转换后分录不允许有多条。",
                                "AdjustConfigCodeTrackNumValidator_4", "scmc-im-opplugin", i + 1),
                        ErrorLevel.Error);
            } else {
                // After the size check this loop runs at most once. An empty after collection adds
                // no message.
                for (DynamicObject afterEntry : afterEntrys) {
                    boolean hasChange = AdjustBillSubmitHelper.hasChange(entry, afterEntry, "auxpty", "producedate",
                            "expirydate", "project", "configuredcode", "tracknumber");
                    if (!hasChange) {
                        this.addMessage(entity,
                                ResManager.loadKDString(
                                        "转换前行号为{0}分录的辅助属性、生产日期、到期日期、项目号、配置号、跟踪号全部相同，请修改",
                                        "AdjustConfigCodeTrackNumValidator_5", "scmc-im-opplugin", i + 1),
                                ErrorLevel.Error);
                    }
                }
            }
        }
    }
}
