/*
 * On save, checks that each bill's business type is one of those configured for its bill type in
 * this form. Bills missing either value are skipped, and so are type 370 on other inbound bills
 * and type 380 on other outbound bills. For the rest, BizTypeHelper.getBizTypeIds supplies the
 * allowed ids, and a business type that is not among them adds an error.
 */
package kd.scmc.im.validator.tpl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.im.business.helper.BizTypeHelper;

/**
 * @Description 保存更新业务类型是否与单据类型对应
 */
public class BizTypeValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        // The form id selects which form's bill-type mapping is read and which of the two
        // exemptions can apply.
        String formId = this.getEntityKey();
        for(ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            DynamicObject billType = bill.getDynamicObject("billtype");
            DynamicObject bizType = bill.getDynamicObject("biztype");

            if(billType == null || bizType == null) {
                continue;
            }
            String bizTypeNum = bizType.getString("number");
            //其他入库单370、其他出库单380业务类型跳过校验
            boolean isMeasureAdjustBizType = "370".equals(bizTypeNum) && "im_otherinbill".equals(formId) ||
                    "380".equals(bizTypeNum) && "im_otheroutbill".equals(formId);
            // && binds before ||, so 370 is exempt only on im_otherinbill and 380 only on
            // im_otheroutbill.
            if(isMeasureAdjustBizType) {
                continue;
            }
            // The lookup runs once per bill, even when several bills share a bill type.
            List<Object> bizTypeIds = BizTypeHelper.getBizTypeIds(billType.getPkValue(), formId);
            Object bizTypePkValue = bizType.getPkValue();
            if(!bizTypeIds.contains(bizTypePkValue)){
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("业务类型未在单据类型中维护，请检查业务类型是否正确。", "BizTypeValidator_0", "scmc-im-opplugin", new Object[0]));
            }
        }
    }
}
