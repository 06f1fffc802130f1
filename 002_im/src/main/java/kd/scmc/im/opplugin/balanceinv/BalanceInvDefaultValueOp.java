/*
 * Before the transaction commits, sets the remaining inbound base quantity on every entry row of
 * every bill to its base quantity minus its joined inbound base quantity.
 */
package kd.scmc.im.opplugin.balanceinv;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class BalanceInvDefaultValueOp extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        // 遍历所有明细行
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entries) {
                BigDecimal auditBaseQty = entry.getBigDecimal("baseqty");
                BigDecimal outPutBaseQty = entry.getBigDecimal("joininbaseqty");
                // For example, baseqty 10 and joininbaseqty 3 give remaininbaseqty 7. If the
                // joined quantity is larger than the base quantity, the result is negative.
                entry.set("remaininbaseqty", auditBaseQty.subtract(outPutBaseQty));
            }
        }
    }
}
