/*
 * Runs extra checks and conversion when an assembly bill is saved. Validator registration first
 * adds the parent's validators, then runs a bill-template validator for the "save" operation.
 * Before the save transaction, bills whose billcretype is "1" or "3" are passed as one batch to
 * TransFormImportHandle. Any error messages it reports are joined and thrown, which aborts the
 * save for the whole batch.
 */
package kd.scmc.im.opplugin.assembbill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.validator.improt.TransFormImportHandle;
import kd.scmc.im.validator.plugin.BillTplBaseValidatorPlugin;
import kd.scmc.im.validator.plugin.TransFormBillValidatorPlugin;

/**
 * 组装单|保存
 */
public class AssembBillSaveOp extends AbstractAssembBillOp {
    /**
     * 导入单据时，单据校验使用桥接单据模,为了复用单据校验
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e){
        super.onAddValidators(e);
        // The validator is built from the event args, the operation key "save" and the name of the
        // inherited billEntityType, and it runs at once.
        BillTplBaseValidatorPlugin tplValidator = new TransFormBillValidatorPlugin(e,"save",billEntityType.getName());
        tplValidator.validate();
    }

    /**
     * 对导入生成的单据（billcretype 为 1 或 3）执行转换处理，存在错误时中断保存
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        // Try-with-resources closes the trace span on every exit, including the early return and
        // the thrown exception.
        try (TraceSpan span = Tracer.create("AssembBillSaveOp", "beginOperationTransaction")) {
            super.beginOperationTransaction(args);
            List<DynamicObject> importData = new ArrayList<>();
            DynamicObject[] dataEntities = args.getDataEntities();
            if(dataEntities.length == 0){
                return;
            }
            for (DynamicObject dataEntity : dataEntities) {
                String billCreType = dataEntity.getString("billcretype");
                // The constant comes first, so a null billcretype is skipped rather than failing.
                if ("1".equals(billCreType) || "3".equals(billCreType)) {
                    importData.add(dataEntity);
                }
            }
            if (!importData.isEmpty()) {
                TransFormImportHandle importHandle = new TransFormImportHandle(importData);
                List<String> errorMsg = importHandle.getErrorMsg();
                if (!errorMsg.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    for (String err : errorMsg) {
                        // Each message ends with CRLF; for example, errors "a" and "b" give
                        // "a\r\nb\r\n".
                        sb.append(err).append("\r\n");
                    }
                    throw new KDBizException(sb.toString());
                }
            }
        }
    }
}
