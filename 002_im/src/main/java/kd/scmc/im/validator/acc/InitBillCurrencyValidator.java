/*
 * Blocks saving initial stock bills that have no currency but carry prices: each such bill is
 * checked, and any entry with a nonzero unit price adds one error to it. Bills that have a
 * currency are not checked, and an empty or null batch returns at once.
 */
package kd.scmc.im.validator.acc;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 *
 * 描述：初始库存单货币为空, 单据体单价为0
 *
 *
 */
public class InitBillCurrencyValidator extends AbstractValidator {
    @Override
    public void validate() {
        try (TraceSpan span = Tracer.create("InitBillCurrencyValidator", "validate")) { // $NON-NLS-1$ //$NON-NLS-2$
            if (dataEntities == null || dataEntities.length == 0) {
                return;
            }
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject initBill = dataEntity.getDataEntity();
                DynamicObject currency = initBill.getDynamicObject("currency");
                if (currency == null) {
                    validateEntryPrice(dataEntity);
                }
            }
        }
    }

    private void validateEntryPrice(ExtendedDataEntity dataEntity) {
        DynamicObject initBill = dataEntity.getDataEntity();
        DynamicObjectCollection billEntry = initBill.getDynamicObjectCollection("billentry");
        for (DynamicObject entry : billEntry) {
            BigDecimal price = entry.getBigDecimal("price");
            // 价格不为0
            if (BigDecimal.ZERO.compareTo(price) != 0) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("初始库存单分录单价不为0, 请维护本位币字段。",
                                "InitBillCurrencyValidator_1", "scmc-im-opplugin", new Object[0]));
                // Stopping at the first nonzero price gives each bill at most one error, however
                // many rows break the rule.
                break;
            }
        }
    }
}
