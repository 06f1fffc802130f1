/*
 * Imports other inbound bills with the base template's handling plus operator resolution.
 * cacheBaseData sends only the operator and operator-group fields to the base caching helper,
 * without calling super. beforeImportBill then resolves those two fields after the base
 * processing, using the localized warehouse keeper and keeper group labels.
 */
package kd.scmc.im.opplugin.tpl;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;

/**
 * <p>
 * 功能：其他入库单导入数据插件
 * </p>
 *
 */
public class OtherInBillImportOp extends BillTplImportOp {

    @Override
    protected void beforeImportBill(List<ImportBillData> rowdatas,
            ImportLogger logger) {
        super.beforeImportBill(rowdatas, logger);
        String manageName = ResManager.loadKDString("库管员", "OtherInBillImportOp_0",
                "scmc-im-opplugin");
        String manageGroupName = ResManager.loadKDString("库管组", "OtherInBillImportOp_1",
                "scmc-im-opplugin");
        update4BizOperator(rowdatas, "operator", "operatorgroup", logger, manageName, manageGroupName);
    }

    @Override
    protected void cacheBaseData(List<ImportBillData> rowdatas,
            ImportLogger logger) {
        // 业务操作员/组
        cacheBizOperatorData(rowdatas, new String[] { "operator" }, new String[] { "operatorgroup" });
    }
}
