/*
 * Checks imported adjustment bills whose creation type is "1" or "3", choosing one check routine
 * from the bill's business type. Each routine walks the bill's "billentry" rows and the nested
 * "afterentity" rows under each one. It compares a field on the row before conversion with its
 * counterpart after conversion, for example "material" with "material1". Each failing pair adds
 * its own error, labelled with the seq of the row before conversion, so one bill can collect many
 * messages and checking never stops at the first one. A comparison is skipped whenever a value it
 * needs is null or blank.
 */
package kd.scmc.im.validator.improt;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.consts.AdjustBillConst;

/**
 * 导入时按业务类型校验转换前后分录
 *
 */
public class AdjustbillImportValidator extends AbstractValidator {
    /**
     * Goes through every bill in the inherited dataEntities. A bill whose business type key
     * matches none of the six AdjustBillConst constants gets no checks and no errors.
     */
    @Override
    public void validate() {
        // Try-with-resources closes the trace span even if a check throws partway through the
        // loop.
        try (TraceSpan span = Tracer.create("AdjustbillImportValidator", "validate")) {

            for (ExtendedDataEntity dataEntity : dataEntities) {

                DynamicObject billObj = dataEntity.getDataEntity();
                // The creation type is read as a string. Null or any value other than "1" or "3"
                // skips the bill entirely.
                String billCreType = billObj.getString("billcretype");
                /** 仅生成类型为1或3的单据才执行校验 */
                if (!("1".equals(billCreType) || "3".equals(billCreType))) {
                    continue;
                }

                DynamicObject bizType = billObj.getDynamicObject("biztype");
                // A bill with no business type cannot be routed, so it passes without any error.
                if (bizType == null) {
                    continue;
                }
                // The primary key is compared with equals against each constant in turn, and only
                // the first matching branch runs.
                Object bizTypeId = bizType.getPkValue();
                // 物料转换
                if (AdjustBillConst.BIZTYPE_MATERIALADJUST.equals(bizTypeId)) {
                    // 物料转换，转换前后分录物料不同
                    checkMaterialAdjust(dataEntity, billObj);
                }
                // 批次转换
                else if (AdjustBillConst.BIZTYPE_LOTADJUST.equals(bizTypeId)) {
                    // 批次转换，需要启用批号管理
                    // 批次转换，转换前后批号不应相同
                    checkLotAdjust(dataEntity, billObj);
                }
                // 序列号转换
                else if (AdjustBillConst.BIZTYPE_SNADJUST.equals(bizTypeId)) {
                    // 序列号转换，需要启用序列号管理
                    // 转换前后分录物料相同
                    checkSnAdjust(dataEntity, billObj);
                }
                // 库存状态转换
                else if (AdjustBillConst.BIZTYPE_STATUSADJUST.equals(bizTypeId)) {
                    // 库存状态转换，转换前后分录物料相同
                    // 转换前后分录库存状态和库存类型不能同时相同
                    checkStatusAdjust(dataEntity, billObj);
                }
                // 计量单位转换
                else if (AdjustBillConst.BIZTYPE_UNITADJUST.equals(bizTypeId)) {
                    // 计量单位转换，转换前后分录物料相同
                    // 转换前后分录计量单位不同
                    checkUnitAdjust(dataEntity, billObj);
                }
                // 其他转换
                else if (AdjustBillConst.BIZTYPE_OTHERADJUST.equals(bizTypeId)) {
                    // 其他转换，转换前后分录物料相同
                    checkOtherAdjust(dataEntity, billObj);
                }
            }
        }

    }

    /**
     * Requires every row after conversion to carry the same material as its row before conversion.
     * If row seq 2 has three after-rows and two of them hold another material, two separate
     * messages are raised, both naming row 2.
     */
    private void checkOtherAdjust(ExtendedDataEntity dataEntity, DynamicObject billObj) {
        // 转换前后分录物料相同
        DynamicObjectCollection billEntrys = billObj.getDynamicObjectCollection("billentry");
        for (DynamicObject billEntry : billEntrys) {
            DynamicObject material = billEntry.getDynamicObject("material");
            int seq = billEntry.getInt("seq");
            DynamicObjectCollection subEntrys = billEntry.getDynamicObjectCollection("afterentity");
            for (DynamicObject subEntry : subEntrys) {
                DynamicObject subMaterial = subEntry.getDynamicObject("material1");
                // A missing material on either side skips the comparison and is not treated as a
                // mismatch.
                if (subMaterial != null && material != null) {
                    Object matId = material.getPkValue();
                    if (!(subMaterial.getPkValue().equals(matId))) {
                        // The %1$s placeholder in the localized text is filled with the row's seq.
                        String msg = String.format(
                                ResManager.loadKDString("业务类型为其他转换时，转换前分录行%1$s与转换后分录中的物料必须相同，请修改。",
                                        "AdjustbillImportValidator_10", "scmc-im-opplugin", new Object[0]),
                                seq);

                        this.addErrorMessage(dataEntity, msg);
                    }
                }
            }
        }
    }

    /**
     * Runs two independent checks on each after-row: the material must match and the unit must
     * differ. One pair can therefore raise both errors.
     */
    private void checkUnitAdjust(ExtendedDataEntity dataEntity, DynamicObject billObj) {
        // 转换前后分录物料相同
        // 转换前后分录计量单位不同
        DynamicObjectCollection billEntrys = billObj.getDynamicObjectCollection("billentry");
        for (DynamicObject billEntry : billEntrys) {
            DynamicObject material = billEntry.getDynamicObject("material");
            DynamicObject unit = billEntry.getDynamicObject("unit");
            int seq = billEntry.getInt("seq");
            DynamicObjectCollection subEntrys = billEntry.getDynamicObjectCollection("afterentity");
            for (DynamicObject subEntry : subEntrys) {
                DynamicObject subMaterial = subEntry.getDynamicObject("material1");
                DynamicObject subUnit = subEntry.getDynamicObject("unit1");
                if (subMaterial != null && material != null) {
                    Object matId = material.getPkValue();
                    if (!(subMaterial.getPkValue().equals(matId))) {
                        String msg = String.format(
                                ResManager.loadKDString(
                                        "业务类型为计量单位转换时，转换前分录行%1$s与转换后分录中的物料必须相同，请修改。",
                                        "AdjustbillImportValidator_9", "scmc-im-opplugin", new Object[0]),
                                seq);

                        this.addErrorMessage(dataEntity, msg);
                    }
                }
                // Units are compared by primary key. If either unit is missing, the check is
                // skipped, so a row with no unit never fails this rule.
                if (unit != null && subUnit != null) {
                    Object unitId = unit.getPkValue();
                    if (subUnit.getPkValue().equals(unitId)) {
                        String msg = String.format(
                                ResManager.loadKDString(
                                        "业务类型为计量单位转换时，转换前分录行%1$s与转换后分录中的计量单位不能相同，请修改。",
                                        "AdjustbillImportValidator_8", "scmc-im-opplugin", new Object[0]),
                                seq);

                        this.addErrorMessage(dataEntity, msg);
                    }
                }

            }
        }
    }

    /**
     * Requires the same material before and after conversion. It also requires that stock status
     * and stock type do not both stay unchanged.
     */
    private void checkStatusAdjust(ExtendedDataEntity dataEntity, DynamicObject billObj) {
        // 转换前后分录物料相同
        // 转换前后分录库存状态和库存类型不能同时相同
        DynamicObjectCollection billEntrys = billObj.getDynamicObjectCollection("billentry");
        for (DynamicObject billEntry : billEntrys) {
            DynamicObject material = billEntry.getDynamicObject("material");
            int seq = billEntry.getInt("seq");
            DynamicObject invStatus = billEntry.getDynamicObject("invstatus");
            DynamicObject invType = billEntry.getDynamicObject("invtype");

            DynamicObjectCollection subEntrys = billEntry.getDynamicObjectCollection("afterentity");
            for (DynamicObject subEntry : subEntrys) {
                DynamicObject subMaterial = subEntry.getDynamicObject("material1");
                DynamicObject subInvStatus = subEntry.getDynamicObject("invstatus1");
                DynamicObject subInvType = subEntry.getDynamicObject("invtype1");
                if (subMaterial != null && material != null) {
                    Object matId = material.getPkValue();
                    if (!(subMaterial.getPkValue().equals(matId))) {
                        String msg = String.format(ResManager.loadKDString(
                                "业务类型为库存状态转换时，转换前分录行%1$s与转换后分录中的物料必须相同，请修改。", "AdjustbillImportValidator_7",
                                "scmc-im-opplugin", new Object[0]), seq);

                        this.addErrorMessage(dataEntity, msg);
                    }
                }
                // All four values must be present. If any one is null, the status/type check is
                // skipped for that after-row.
                if (invStatus != null && invType != null && subInvStatus != null && subInvType != null) {
                    Object invStatusId = invStatus.getPkValue();
                    Object invTypeId = invType.getPkValue();
                    Object subInvStatusId = subInvStatus.getPkValue();
                    Object subInvTypeId = subInvType.getPkValue();
                    // An error is raised only when both keys are equal. Status A→B with type T→T
                    // passes, and A→A with T→U passes, but A→A with T→T fails.
                    if (invStatusId.equals(subInvStatusId) && invTypeId.equals(subInvTypeId)) {
                        String msg = String.format(
                                ResManager.loadKDString("业务类型为库存状态转换时，转换前分录行%1$s与转换后分录中的库存状态或库存类型不能相同，请修改。",
                                        "AdjustbillImportValidator_6", "scmc-im-opplugin", new Object[0]),
                                seq);

                        this.addErrorMessage(dataEntity, msg);
                    }
                }
            }
        }
    }

    /**
     * Requires serial-number management on the material before conversion and the same material in
     * every after-row.
     */
    private void checkSnAdjust(ExtendedDataEntity dataEntity, DynamicObject billObj) {
        // 转换前后分录物料相同
        DynamicObjectCollection billEntrys = billObj.getDynamicObjectCollection("billentry");
        for (DynamicObject billEntry : billEntrys) {
            DynamicObject material = billEntry.getDynamicObject("material");
            int seq = billEntry.getInt("seq");
            if (material != null) {
                // The flag is read only from the material of the row before conversion. The error
                // is raised once per such row, however many after-rows it has.
                boolean isEnable = material.getBoolean("enableserial");
                if (!isEnable) {
                    String msg = String.format(
                            ResManager.loadKDString("业务类型为序列号转换时，转换前分录行%1$s与转换后分录中的物料需要启用序列号管理，请修改。",
                                    "AdjustbillImportValidator_5", "scmc-im-opplugin", new Object[0]),
                            seq);

                    this.addErrorMessage(dataEntity, msg);
                }
            }

            // The material comparison runs even when the serial flag check above has already
            // failed, so one row can produce both messages.
            DynamicObjectCollection subEntrys = billEntry.getDynamicObjectCollection("afterentity");
            for (DynamicObject subEntry : subEntrys) {
                DynamicObject subMaterial = subEntry.getDynamicObject("material1");
                if (subMaterial != null && material != null) {
                    Object matId = material.getPkValue();
                    if (!(subMaterial.getPkValue().equals(matId))) {
                        String msg = String.format(
                                ResManager.loadKDString("业务类型为序列号转换时，转换前分录行%1$s与转换后分录中的物料必须相同，请修改。",
                                        "AdjustbillImportValidator_4", "scmc-im-opplugin", new Object[0]),
                                seq);

                        this.addErrorMessage(dataEntity, msg);
                    }
                }
            }
        }
    }

    /**
     * Requires lot management on the material before conversion, the same material after
     * conversion, and a lot number that actually changes.
     */
    private void checkLotAdjust(ExtendedDataEntity dataEntity, DynamicObject billObj) {
        // 转换前后分录物料相同
        // 转换前后批号不同
        DynamicObjectCollection billEntrys = billObj.getDynamicObjectCollection("billentry");
        for (DynamicObject billEntry : billEntrys) {
            DynamicObject material = billEntry.getDynamicObject("material");
            int seq = billEntry.getInt("seq");
            if (material != null) {
                // The flag comes from the material of the row before conversion and is checked
                // once per row, before its after-rows are visited.
                boolean isEnable = material.getBoolean("enablelot");
                if (!isEnable) {
                    String msg = String.format(
                            ResManager.loadKDString("业务类型为批次转换时，转换前分录行%1$s与转换后分录中的物料需要启用批号管理，请修改。",
                                    "AdjustbillImportValidator_3", "scmc-im-opplugin", new Object[0]),
                            seq);

                    this.addErrorMessage(dataEntity, msg);
                }
            }

            DynamicObjectCollection subEntrys = billEntry.getDynamicObjectCollection("afterentity");
            // The lot number is read once per row before conversion and reused for each of its
            // after-rows.
            String lotNum = billEntry.getString("lotnumber");
            for (DynamicObject subEntry : subEntrys) {
                DynamicObject subMaterial = subEntry.getDynamicObject("material1");
                String subLotNum = subEntry.getString("lotnumber1");
                if (subMaterial != null && material != null) {
                    Object matId = material.getPkValue();
                    if (!(subMaterial.getPkValue().equals(matId))) {
                        String msg = String.format(
                                ResManager.loadKDString("业务类型为批次转换时，转换前分录行%1$s与转换后分录中的物料必须相同，请修改。",
                                        "AdjustbillImportValidator_2", "scmc-im-opplugin", new Object[0]),
                                seq);

                        this.addErrorMessage(dataEntity, msg);
                    }
                }
                // If either lot number is blank, the comparison is skipped, so an after-row with
                // an empty lot number never fails this rule.
                if (StringUtils.isNotBlank(lotNum) && StringUtils.isNotBlank(subLotNum)) {
                    // Both values are trimmed before comparing, so "L01 " and "L01" count as the
                    // same lot and raise the error. The comparison is case-sensitive, so "l01" and
                    // "L01" differ.
                    if (lotNum.trim().equals(subLotNum.trim())) {
                        String msg = String.format(
                                ResManager.loadKDString("业务类型为批次转换时，转换前分录行%1$s与转换后分录中的批号不能相同，请修改。",
                                        "AdjustbillImportValidator_1", "scmc-im-opplugin", new Object[0]),
                                seq);

                        this.addErrorMessage(dataEntity, msg);
                    }
                }
            }
        }
    }

    /**
     * Applies the opposite rule to the other routines: the material after conversion must differ
     * from the one before conversion.
     */
    private void checkMaterialAdjust(ExtendedDataEntity dataEntity, DynamicObject billObj) {
        // 转换前后分录物料不同
        DynamicObjectCollection billEntrys = billObj.getDynamicObjectCollection("billentry");
        for (DynamicObject billEntry : billEntrys) {
            DynamicObject material = billEntry.getDynamicObject("material");
            // A row with no material has nothing to compare against, so all of its after-rows are
            // skipped.
            if (material == null) {
                continue;
            }
            Object matId = material.getPkValue();
            int seq = billEntry.getInt("seq");
            DynamicObjectCollection subEntrys = billEntry.getDynamicObjectCollection("afterentity");
            for (DynamicObject subEntry : subEntrys) {
                DynamicObject subMaterial = subEntry.getDynamicObject("material1");
                // An after-row with no material is skipped rather than reported.
                if (subMaterial != null) {
                    // Equal primary keys mean the material was not converted, so the row's seq is
                    // reported.
                    if (subMaterial.getPkValue().equals(matId)) {
                        String msg = String
                                .format(ResManager.loadKDString("业务类型为物料转换时，转换前分录行%1$s与转换后分录中的物料不能相同，请修改。",
                                        "AdjustbillImportValidator_0", "scmc-im-opplugin", new Object[0]), seq);

                        this.addErrorMessage(dataEntity, msg);
                    }
                }
            }
        }
    }

}
