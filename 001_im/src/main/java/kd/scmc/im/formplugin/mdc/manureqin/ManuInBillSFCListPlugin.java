/*
 * List plugin that limits the shown bills to one bill type, chosen by the form id the list was
 * opened for, and reacts to finished operations. Backflush and unbackflush show a success notice,
 * while audit and updatebfstatus reload the list.
 */
package kd.scmc.im.formplugin.mdc.manureqin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * desc: 生产入库单列表插件
 */
public class ManuInBillSFCListPlugin extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = new ArrayList<>();
        // The list's bill form id decides the filter; only the return bill and manufacture in-bill
        // ids add a bill type condition.
        String entityName = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
        switch (entityName) {
            case "im_mdc_mftreturnbill":
                qFilters.add(new QFilter("billtype.billformid", "=", "im_mdc_mftreturnbill"));
                break;
            case "im_mdc_mftmanuinbill":
                qFilters.add(new QFilter("billtype.billformid", "=", "im_mdc_mftmanuinbill"));
            default:
                break;
        }
        // For any other form id the list stays empty and is still set, so no extra condition
        // applies.
        e.setBasedataCoreQFilters(qFilters);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        BillList billList = this.getView().getControl("billlistap");
        switch (afterDoOperationEventArgs.getOperateKey()) {
            case "backflush":
                // The notice shows only when the operation result reports success.
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("倒冲成功", "ManuInBillSFCListPlugin_0", "scmc-mm-mdc", new Object[0]));
                }
                break;
            case "unbackflush":
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("反倒冲成功", "ManuInBillSFCListPlugin_1", "scmc-mm-mdc", new Object[0]));
                }
                break;
            case "audit":
            case "updatebfstatus":
                // Audit and updatebfstatus reload the billlistap control whatever their result, so
                // changed statuses appear without a manual refresh.
                billList.refresh();
        }
    }
}
