/*
 * Before the operation's transaction, sets the billentry field of each bill to the bill's own
 * entity type name when it is blank, so later steps find a value there.
 */
package kd.scmc.im.opplugin.mdc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @desc: 物流领料出库单-保存提交插件，如单据billentity字段为空值，则set值
 */
public class MFTReqOutBillSaveAndSubmitAndAuditOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(MFTReqOutBillSaveAndSubmitAndAuditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds billentry to the fields loaded for the operation so that the transaction step can
        // read and write it.
        e.getFieldKeys().add("billentity");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] proOrderDyns = e.getDataEntities();
        for (DynamicObject proOrderDyn : proOrderDyns) {
            String billEntityStr = proOrderDyn.getString("billentity");
            // Only a null, empty or whitespace value is replaced, and an existing value is kept.
            if (StringUtils.isBlank(billEntityStr)) {
                String billEntityName = proOrderDyn.getDataEntityType().getName();
                proOrderDyn.set("billentity", billEntityName);
            }
        }
    }
}
