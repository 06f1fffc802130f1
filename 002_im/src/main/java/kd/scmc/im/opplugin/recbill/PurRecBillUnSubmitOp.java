/*
 * Controls withdrawal of a submitted purchase receipt: it loads the entry, quantity and inspection
 * fields, runs InspectionHelper.checkNeedInspect on the bills before the transaction, and runs the
 * entry base-quantity check at the end of the transaction inside a trace span.
 */
package kd.scmc.im.opplugin.recbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.InspectionHelper;
import kd.scmc.im.business.helper.InvCheckRecInBillMatBaseQtyHelper;

/**
 * Description 采购入库单提交撤回控制
 */
public class PurRecBillUnSubmitOp  extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These entry-level quantity and inspection fields are loaded for the two helper checks
        // below, which receive the bill objects as loaded here.
        List<String> keys = e.getFieldKeys();
        keys.add("billentry");
        keys.add("baseqty");
        keys.add("supplier");
        keys.add("material");
        keys.add("materialmasterid");
        keys.add("insporg");
        keys.add("isinspect");
        keys.add("emrelease");
        keys.add("leftinspqty");
        keys.add("leftinspbaseqty");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        // 校验检验执行状态
        InspectionHelper.checkNeedInspect(bills);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // The try-with-resources block closes the trace span even when the check throws. The
        // operation key is passed along with the bills to the helper.
        try (TraceSpan span = Tracer.create("PurRecBillUnSubmitOp", "endOperationTransaction")) {
            super.endOperationTransaction(e);

            DynamicObject[] bills = e.getDataEntities();
            // 校验分录物料基本数量
            InvCheckRecInBillMatBaseQtyHelper.checkBaseQtyList(bills, e.getOperationKey());
        }
    }
}
