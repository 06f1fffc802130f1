/*
 * Imports other outbound bills on top of the base template. Only the operator and operator-group
 * fields are cached, since super is not called in cacheBaseData. After the base pre-import step,
 * beforeImportBill resolves those fields with the localized warehouse keeper and keeper group
 * labels.
 */
package kd.scmc.im.opplugin.tpl;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;

/**
 * <p>
 * 功能：其他出库单导入数据插件
 * </p>
 */
public class OtherOutBillImportOp extends BillTplImportOp {

    @Override
    protected void beforeImportBill(List<ImportBillData> rowdatas,
            ImportLogger logger) {
        super.beforeImportBill(rowdatas, logger);
        String manageName = ResManager.loadKDString("库管员", "OtherOutBillImportOp_0", "scmc-im-opplugin");
        String manageGroupName = ResManager.loadKDString("库管组", "OtherOutBillImportOp_1", "scmc-im-opplugin");
        update4BizOperator(rowdatas, "operator", "operatorgroup", logger, manageName, manageGroupName);
    }

    @Override
    protected void cacheBaseData(List<ImportBillData> rowdatas, ImportLogger logger) {
        // 业务操作员/组
        cacheBizOperatorData(rowdatas, new String[] { "operator" }, new String[] { "operatorgroup" });
    }
}
