/*
 * Checks that each entry row of an other-inbound bill carries a non-zero quantity, and gathers the
 * problems for all rows into one error per bill. validate runs checkQtyAnd2nd on every bill. Bills
 * with no business type, or with type number 370, are skipped. For type 350 a row fails only when
 * qty and qtyunit2nd are both zero. For every other type a row fails when qty or baseqty is zero.
 */
package kd.scmc.im.validator.inbill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 其它入库单-提交校验器<br>
 * 1.业务类型为盘盈入库时，分录数量和辅助数量不能同时为零<br>
 * 2.其它业务类型（370除外），分录数量和基本数量都不能为零
 */
public class OtherInbillSubmitValidator extends AbstractValidator
{
    
    @Override
    public void validate()
    {
        
        for (ExtendedDataEntity entity : this.dataEntities)
        {
            this.checkQtyAnd2nd(entity);
        }
    }
    
    private void checkQtyAnd2nd(ExtendedDataEntity entity)
    {
        DynamicObject bill = (DynamicObject) entity.getDataEntity();
        DynamicObject biztype = (DynamicObject) bill.get("biztype");
        if (biztype == null)
            return;
        // The 370 exit comes before the entries are read, so bills of that type never reach the
        // row loop.
        String biztypeNum = biztype.getString("number");
        
        if ("370".equals(biztypeNum))
            return;
        
        DynamicObjectCollection col = bill.getDynamicObjectCollection("billentry");
        
        StringBuilder alertMsg = new StringBuilder();
        int size = 0;
        // i is zero-based and the messages print i + 1, so the first row reads as row 1.
        for (int i = 0; i < col.size(); i++)
        {
            DynamicObject row = (DynamicObject) col.get(i);
            BigDecimal qty = row.getBigDecimal("qty");
            BigDecimal qtyunit2nd = row.getBigDecimal("qtyunit2nd");
            BigDecimal baseqty = row.getBigDecimal("baseqty");
            if ("350".equals(biztypeNum)) // 盘盈入库
            {
                // Both values must be zero for the row to fail; for example, qty 0 with qtyunit2nd
                // 2 passes.
                if (qty.compareTo(BigDecimal.ZERO) == 0 && qtyunit2nd.compareTo(BigDecimal.ZERO) == 0)
                {
                    String tip = String.format(
                        ResManager.loadKDString("分录第[%s]行，数量与辅助数量不可同时为空。",
                            "OtherInbillSubmitValidator_2", "scmc-im-opplugin", new Object[0]), i + 1);
                    // size counts failed rows in this branch, so the business-type prefix is
                    // written only once, ahead of the first failing row.
                    if(size == 0)
                    {
                        alertMsg.append(ResManager.loadKDString("业务类型为盘盈入库时",
                            "OtherInbillSubmitValidator_1", "scmc-im-opplugin", new Object[0])).append(",");
                    }
                    alertMsg.append(tip);
                    size++;
                }
            }
            else
            {
                // Example: row 3 with qty 0 and baseqty 5 appends the row label for 3, the
                // quantity label and the cannot-be-empty text. If both values are zero, the two
                // labels are joined with '、'.
                if (qty.compareTo(BigDecimal.ZERO) == 0 || baseqty.compareTo(BigDecimal.ZERO) == 0)
                {
                    StringBuilder msg = new StringBuilder();
                    if (qty.compareTo(BigDecimal.ZERO) == 0)
                        msg.append(ResManager.loadKDString("数量", "OtherInbillSubmitValidator_3", "scmc-im-opplugin",
                            new Object[0]));
                    if (baseqty.compareTo(BigDecimal.ZERO) == 0)
                    {
                        if (msg.length() > 0)
                            msg.append('、');
                        msg.append(ResManager.loadKDString("基本数量", "OtherInbillSubmitValidator_4",
                            "scmc-im-opplugin", new Object[0]));
                    }
                    String tip = String.format(
                        ResManager.loadKDString("分录第[%s]行", "OtherInbillSubmitValidator_7", "scmc-im-opplugin",
                            new Object[0]),
                        i + 1)
                        + "，";
                    String message = String.format(
                        ResManager.loadKDString("不能为空。", "OtherInbillSubmitValidator_6", "scmc-im-opplugin",
                            new Object[0]));
                    alertMsg.append(tip);
                    alertMsg.append(msg);
                    alertMsg.append(message);
                }
            }
            
        }
        // The bill gets one combined message, and only when at least one row failed.
        if (alertMsg.length() > 0)
        {
            addErrorMessage(entity, alertMsg.toString());
        }
        
    }
}
