/*
 * For bills whose billcretype is "1" or "3", fills in whichever of the production and expiry dates
 * is missing. It does this on each billentry row and on each of that row's afterentity sub-rows,
 * using the shelf-life settings of the row's material. It then reports an error when the
 * production date is later than the expiry date. validate walks bills, entries and sub-rows, finds
 * the object that carries the shelf-life fields, and passes the row with its two date field names
 * to calShelflife, so one routine serves both producedate1/expirydate1 and producedate/expirydate.
 * When isEnableShelflifeMgr is false, both dates on that row are cleared instead.
 */
package kd.scmc.im.validator.improt;

import java.util.Date;

import kd.bd.sbd.enums.CalDirectionEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.helper.importdata.ImptValidateHelper;
import kd.scmc.im.helper.ShelfLifeDateUtil;

public class ShelflifeMgrValidator extends AbstractValidator {

    /**
     * 单据创建类型
     */
    private static final String BILLCRETYPE_IMPORT = "1";

    @Override
    public void validate() {
        // The trace span is closed by try-with-resources, even when validation throws.
        try (TraceSpan span = Tracer.create("ShelfLifeDateValidator", "validate")) {
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObject billObj = dataEntity.getDataEntity();

                // 导入场景校验
                String billCreType = billObj.getString("billcretype");
                // Bills of any other creation type are skipped entirely, so their dates stay as
                // entered.
                if (BILLCRETYPE_IMPORT.equals(billCreType) || "3".equals(billCreType)) {
                    DynamicObjectCollection billEntrys = billObj.getDynamicObjectCollection("billentry");
                    for (DynamicObject entryObj : billEntrys) {
                        DynamicObjectCollection afterEntrys = entryObj.getDynamicObjectCollection("afterentity");
                        // An entry without afterentity sub-rows still gets the entry-level
                        // processing below.
                        if (afterEntrys != null) {
                            for (DynamicObject afterEntry : afterEntrys) {
                                DynamicObject materialStategy = null;
                                DynamicObject billMat = afterEntry.getDynamicObject("material1");
                                if (billMat == null)
                                    continue;
                                // material1 may hold a bd_material record, whose own material
                                // field carries the shelf-life settings, or an object that carries
                                // them directly; the entity type name decides which applies.
                                if ("bd_material".equals(billMat.getDataEntityType().getName())) {
                                    materialStategy = billMat.getDynamicObject("material");
                                } else {
                                    materialStategy = billMat;
                                }

                                if (materialStategy == null)
                                    continue;

                                // 启用保质期管理(只处理“启用”)
                                if (ImptValidateHelper.isEnableShelflifeMgr(materialStategy)) {
                                    calShelflife(dataEntity, afterEntry, materialStategy, "producedate1", "expirydate1");
                                } else {
                                    // The empty string clears any imported dates on a row whose
                                    // material is not under shelf-life management.
                                    afterEntry.set("producedate1", "");
                                    afterEntry.set("expirydate1", "");
                                }
                            }
                        }

                        // The entry's own dates are handled after its sub-rows, with the same
                        // rules.
                        DynamicObject materialStategy = entryObj.getDynamicObject("material");
                        if (materialStategy == null)
                            continue;

                        // 启用保质期管理(只处理“启用”)
                        if (ImptValidateHelper.isEnableShelflifeMgr(materialStategy)) {
                            calShelflife(dataEntity, entryObj, materialStategy, "producedate", "expirydate");
                        } else {
                            entryObj.set("producedate", "");
                            entryObj.set("expirydate", "");
                        }
                    }
                }
            }

        }
    }

    private void calShelflife(ExtendedDataEntity dataEntity, DynamicObject entryObj, DynamicObject materialStategy,
                              String produceKey, String expiryKey) {
        Date producedate = (Date) entryObj.get(produceKey);
        Date expirydate = (Date) entryObj.get(expiryKey);
        String shelflifeUnit = materialStategy.getString("shelflifeunit");
        String caldirec = materialStategy.getString("caldirection");
        // A blank direction falls back to two-way calculation. CALNONE skips all derivation, but
        // the date-order check below still runs.
        caldirec = StringUtils.isBlank(caldirec) ? CalDirectionEnum.CALBOTH.getValue() : caldirec;
        int shelflife = materialStategy.getInt("shelflife");
        String calculationForEndDate = materialStategy.getString("calculationforenddate");
        if (!caldirec.equals(CalDirectionEnum.CALNONE.getValue())) {
            // 默认双向计算
            if (caldirec.equals(CalDirectionEnum.CALBOTH.getValue())) {
                // 生产日期
                if (producedate != null) {
                    // In two-way mode a production date takes priority, and the expiry date is
                    // recomputed from it even when one was imported. Only when there is no
                    // production date is it derived backwards, by passing the negated shelf life
                    // (for example 12 becomes -12).
                    Date expiryDate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, shelflife, producedate, calculationForEndDate);
                    entryObj.set(expiryKey, expiryDate);
                } else if (expirydate != null) {
                    // 到期日期
                    Date produceDate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, -shelflife, expirydate, calculationForEndDate);
                    entryObj.set(produceKey, produceDate);
                }
            } else if (caldirec.equals(CalDirectionEnum.CALENDDATE.getValue())) {
                // 按生产日期计算到期日期
                if (producedate != null && expirydate == null) {
                    // The one-way modes fill a date only when it is empty, and they also update
                    // the local variable, so the comparison below uses the computed date.
                    expirydate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, shelflife, producedate, calculationForEndDate);
                    entryObj.set(expiryKey, expirydate);
                }
            } else if (caldirec.equals(CalDirectionEnum.CALSTARTDATE.getValue())) {
                // 按到期日期计算生产日期
                if (expirydate != null && producedate == null) {
                    producedate = ShelfLifeDateUtil.shelflifeDateCal(shelflifeUnit, -shelflife, expirydate, calculationForEndDate);
                    entryObj.set(produceKey, producedate);
                }
            }
        }
        // 到此如果两个日期都有值的话才需要比较，否则不需要比较
        if (producedate != null && expirydate != null) {
            if (producedate.after(expirydate)) {
                // The error is attached to the whole bill, not to an entry, and later rows are
                // still processed.
                addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("生产日期不能大于到期日期。",
                                "ShelflifeMgrValidator_0", "scmc-im-opplugin", new Object[0])));
            }
        }
    }

}
