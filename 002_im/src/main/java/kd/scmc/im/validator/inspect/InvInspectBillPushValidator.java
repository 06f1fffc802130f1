/*
 * Guards three push operations from an inspection result bill by checking its status, its business
 * type and the summed base quantities of its entries. validate picks the check from the operation
 * key: inspectionrelease, waitauditadjustbill or customer_return. Any other key adds nothing. Each
 * check reads the biztype number and billstatus and sums one or two billentry fields through
 * sumParamForEntry. preparePropertys lists those fields so they are loaded before validate runs.
 * The checks do not stop at the first failure, so one bill can get a status error and a quantity
 * error together.
 */
package kd.scmc.im.validator.inspect;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.im.consts.InvInspectBillConst;

/**
 * 检验结果单下推生成其他入库单/其他出库单-校验器
 */
public class InvInspectBillPushValidator extends AbstractValidator
{
    
    @Override
    public Set<String> preparePropertys()
    {
        // Adds to the parent's set rather than replacing it, so fields the base validator already
        // requests stay loaded.
        Set<String> fields = super.preparePropertys();
        fields.add("biztype");
        fields.add("invscheme");
        fields.add("billstatus");
        fields.add("billentry.qualifiedinvbaseqty");
        fields.add("billentry.qualifiedbaseqty");
        fields.add("billentry.unqualifiedbaseqty");
        fields.add("billentry.qualremaininvbaseqty");
        fields.add("billentry.unqualremaininvbaseqty");
        return fields;
    }
    
    @Override
    public void validate()
    {
        // The operation key is the same for every bill in the batch, so it is read once, outside
        // the loop.
        String operateKey = this.getOperateKey();
        
        for (ExtendedDataEntity dataEntity : this.dataEntities)
        {
            // 检验放行，校验单据状态、业务类型及检验结果数量
            if ("inspectionrelease".equals(operateKey))
            {
                this.checkReleaseBaseQty(dataEntity);
            }
            // 等待审核调整单，校验单据状态、业务类型及未入库数量
            else if ("waitauditadjustbill".equals(operateKey))
            {
                this.checkWaitAuditAdjustBill(dataEntity);
            }
            else if("customer_return".equals(operateKey)){//销售退货
                this.checkReturnBaseQty(dataEntity);
            }
        }
    }


    /**
     * 校验销售退货：单据须已审核且为物料类销售退货，不合格基本数量之和不能为0
     *
     * @param dataEntity 检验结果单
     */
    private void checkReturnBaseQty(ExtendedDataEntity dataEntity) {
        DynamicObject inspectObj = (DynamicObject) dataEntity.getDataEntity();
        DynamicObject bizTypeObj = inspectObj.getDynamicObject("biztype");
        String billStatus = inspectObj.getString("billstatus");
        // Fails when the type number is outside BIZ_TYPE_MAT_SALE_RETURN_SET or the status is
        // anything but "C"; either one alone is enough.
        if(!InvInspectBillConst.BIZ_TYPE_MAT_SALE_RETURN_SET.contains(bizTypeObj.getString("number")) ||
                !"C".equals(billStatus)){

            this.addErrorMessage(
                    dataEntity,
                    ResManager.loadKDString("单据状态已审核且业务类型为物料类销售退货才可操作。", "InvInspectBillPushValidator_8", "scmc-im-opplugin", new Object[0]));
        }
        // Runs even when the status check above failed. It sums unqualifiedbaseqty over all rows;
        // for example, rows of 0 and 0 give 0 and add a second error, while 0 and 2 pass.
        BigDecimal qualifiedInvBaseQty = InvInspectBillPushValidator.this.sumParamForEntry(inspectObj,"unqualifiedbaseqty");
        if (qualifiedInvBaseQty.compareTo(BigDecimal.ZERO) == 0)
        {
            this.addErrorMessage(
                    dataEntity,
                    ResManager.loadKDString("未获取到检验结果，请检查【不合格基本数量】。",
                            "InvInspectBillPushValidator_9", "scmc-im-opplugin", new Object[0]));
        }
    }

    /**
     * 校验检验结果单下推生成其他入库单/其他出库单
     * 
     * @param dataEntity 检验结果单
     */
    private void checkReleaseBaseQty(ExtendedDataEntity dataEntity)
    {
        DynamicObject inspectObj = (DynamicObject) dataEntity.getDataEntity();
        DynamicObject bizTypeObj = inspectObj.getDynamicObject("biztype");
        String billStatus = inspectObj.getString("billstatus");
        // 获取业务类型编码
        String bizTypeNumber = bizTypeObj.getString("number");
        
        // Type number 430 fails whatever the status is.
        if ("430".equals(bizTypeNumber) || !"C".equals(billStatus))
        {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("单据必须是下推生成且单据状态已审核才可操作。",
                    "InvInspectBillPushValidator_10", "scmc-im-opplugin", new Object[0]));
        }
        
        // At most one branch applies, chosen by the set that holds the type number. A number found
        // in none of the three sets gets no quantity check.
        if (InvInspectBillConst.BIZ_TYPE_MAT_SALE_SET.contains(bizTypeNumber))
        {
            // 获取检验结果单-物料明细-合格已入库基本数量之和
            BigDecimal qualifiedInvBaseQty = this.sumParamForEntry(inspectObj, "qualifiedinvbaseqty");
            if (qualifiedInvBaseQty.compareTo(BigDecimal.ZERO) == 0)
            {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("未获取到检验结果，请检查【合格已入库基本数量】。",
                    "InvInspectBillPushValidator_11", "scmc-im-opplugin", new Object[0]));
            }
        }
        else if (InvInspectBillConst.BIZ_TYPE_MAT_SALE_RETURN_SET.contains(bizTypeNumber))
        {
            // 获取检验结果单-物料明细-合格基本数量之和
            BigDecimal qualifiedInvBaseQty = this.sumParamForEntry(inspectObj, "qualifiedbaseqty");
            // 获取检验结果单-物料明细-不合格基本数量之和
            BigDecimal unQualifiedInvBaseQty = this.sumParamForEntry(inspectObj, "unqualifiedbaseqty");
            // Passes when either sum is non-zero; for example, qualified 0 with unqualified 4
            // gives 4 and passes.
            if (qualifiedInvBaseQty.add(unQualifiedInvBaseQty).compareTo(BigDecimal.ZERO) == 0)
            {
                this.addErrorMessage(
                    dataEntity,
                    ResManager.loadKDString("未获取到检验结果，请检查【合格基本数量】和【不合格基本数量】。",
                        "InvInspectBillPushValidator_12", "scmc-im-opplugin", new Object[0]));
            }
        }
        else if (InvInspectBillConst.BIZ_TYPE_MAT_PUR_SET.contains(bizTypeNumber))
        {
            // 获取检验结果单-物料明细-合格基本数量之和
            BigDecimal qualifiedInvBaseQty = this.sumParamForEntry(inspectObj, "qualifiedbaseqty");
            if (qualifiedInvBaseQty.compareTo(BigDecimal.ZERO) == 0)
            {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("未获取到检验结果，请检查【合格基本数量】。",
                    "InvInspectBillPushValidator_13", "scmc-im-opplugin", new Object[0]));
            }
        }
    }
    
    /**
     * 校验等待审核调整单
     * 
     * @param dataEntity 检验结果单
     */
    private void checkWaitAuditAdjustBill(ExtendedDataEntity dataEntity)
    {
        DynamicObject inspectObj = (DynamicObject) dataEntity.getDataEntity();
        DynamicObject bizTypeObj = inspectObj.getDynamicObject("biztype");
        // 单据状态
        String billStatus = inspectObj.getString("billstatus");
        // 获取业务类型编码
        String bizTypeNumber = bizTypeObj.getString("number");
        // True for numbers in BIZ_TYPE_MAT_SALE_SET or for exactly 430.
        boolean is210Or430 = InvInspectBillConst.BIZ_TYPE_MAT_SALE_SET.contains(bizTypeNumber)
            || "430".equals(bizTypeNumber);
        // 判断是否物料类销售(或)库存检验
        if (!is210Or430 || !"C".equals(billStatus))
        {
            this.addErrorMessage(dataEntity,
                ResManager.loadKDString("单据状态已审核且业务类型为物料类销售或库存检验才可操作。",
                    "InvInspectBillPushValidator_14", "scmc-im-opplugin", new Object[0]));
        }
        // 获取检验结果单-物料明细-合格未入库基本数量之和
        BigDecimal qualRemainInvBaseQty = this.sumParamForEntry(inspectObj, "qualremaininvbaseqty");
        // 获取检验结果单-物料明细-不合格未入库基本数量之和
        BigDecimal unQualRemainInvBaseQty = this.sumParamForEntry(inspectObj, "unqualremaininvbaseqty");
        // The quantity check depends on is210Or430. A bill of another type gets only the
        // type/status error, while a 430 bill whose status is not "C" can get both errors.
        if (is210Or430 && qualRemainInvBaseQty.add(unQualRemainInvBaseQty).compareTo(BigDecimal.ZERO) == 0)
        {
            this.addErrorMessage(
                dataEntity,
                ResManager.loadKDString("未获取到未入库数量，请检查【合格未入库基本数量】和【不合格未入库基本数量】。",
                    "InvInspectBillPushValidator_15", "scmc-im-opplugin", new Object[0]));
        }
    }
    
    /**
     * 汇总物料明细中指定字段的值
     * 
     * @param inspect 检验结果单
     * @param property 分录字段标识
     * @return 该字段在所有分录上的合计
     */
    private BigDecimal sumParamForEntry(DynamicObject inspect, String property)
    {
        // Starts from zero, so an empty billentry yields zero and the callers report it as no
        // result.
        BigDecimal total = BigDecimal.ZERO;
        DynamicObjectCollection billEntry = inspect.getDynamicObjectCollection("billentry");
        for (DynamicObject entry : billEntry)
        {
            // Adds each row's value in turn; for example, 3, 0 and 2 give 5.
            total = total.add(entry.getBigDecimal(property));
        }
        return total;
    }
    
}
