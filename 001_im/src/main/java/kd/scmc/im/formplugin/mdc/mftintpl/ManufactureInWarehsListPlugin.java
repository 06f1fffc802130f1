/*
 * List plugin for manufacture in-bills that filters by an inventory scheme passed in by the
 * caller, checks or redirects some operations before they run, and reacts after some finish.
 * Before copy, allowCopy queries the selected entries and blocks the copy when any has a source
 * bill number. Backflush pick and return operations load the selected bills, require one shared
 * production org and open a new bill form built by ManuFactureTraceUtils. Save, submit, unsubmit,
 * audit and unaudit get a batch size option; after audit, any backflush message the operation left
 * in its options is shown.
 */
package kd.scmc.im.formplugin.mdc.mftintpl;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.common.mdc.enums.OperateEnum;
import kd.scmc.im.common.mdc.utils.ManuFactureTraceUtils;

/**
 * desc: 完工入库单列表插件
 */
public class ManufactureInWarehsListPlugin extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 库存事务编码由打开列表的界面通过自定义参数传入
        String invschemes = (String) this.getView().getFormShowParameter().getCustomParam("invschemes");
        // A blank or missing value means no scheme filter, so every bill stays listed.
        if (StringUtils.isBlank(invschemes)) {
            return;
        }
        List<QFilter> qFilters = new ArrayList<QFilter>();
        // The whole parameter string is matched with equals against the scheme number, so it
        // filters by one scheme, not a list.
        qFilters.add(new QFilter("invscheme.number", "=", invschemes));
        e.setBasedataCoreQFilters(qFilters);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        // allowCopy only runs for copy; when it returns false the tip is shown and the operation
        // is cancelled before any other branch is checked.
        if ("copy".equals(operateKey) && !allowCopy(e)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("关联单据生成的完工入库单不允许复制", "ManufactureInWarehsListPlugin_0", "scmc-mm-mdc"));
            e.setCancel(Boolean.TRUE);
            return;
        }
        // 【倒冲领料】
        if ("backflushout".equals(operateKey)) {
            ListSelectedRowCollection selects = e.getListSelectedData();
            // The selected rows' primary keys are used as bill ids in an in filter, so several
            // rows of one bill load that bill once.
            Object[] entryPrimaryKeyValues = selects.getPrimaryKeyValues();
            QFilter qFilter = new QFilter("id", "in", entryPrimaryKeyValues);
            DynamicObject[] load = BusinessDataServiceHelper.load("im_mdc_mftmanuinbill",
                "billno,billstatus,productionorg", new QFilter[] {qFilter});
            // A single bill passes its own billno and production org; when nothing loads, neither
            // branch runs and no form opens.
            if (load != null && load.length == 1) {
                List<String> billnos = new ArrayList<>(1);
                billnos.add(load[0].getString("billno"));
                BillShowParameter showParameter =
                    ManuFactureTraceUtils.createAddNewBillShowParam(billnos, load[0].getDynamicObject("productionorg").getPkValue());
                showParameter.setCustomParam("billType", "im_mdc_mftmanuinbill");
                this.getView().showForm(showParameter);
            } else if (load != null && load.length > 1) {
                List<String> billnos = new ArrayList<>(load.length);
                // The first bill's production org is the reference; pk values are compared as
                // strings, and the first mismatch shows a tip, cancels and stops the loop.
                Object proOrg = load[0].getDynamicObject("productionorg").getPkValue();
                for (DynamicObject bill : load) {
                    billnos.add(bill.getString("billno"));
                    if (!proOrg.toString().equals(bill.getDynamicObject("productionorg").getPkValue().toString())) {
                        this.getView().showTipNotification(
                            ResManager.loadKDString("不支持生产组织不同时，执行【倒冲领料】。", "ManufactureInWarehsListPlugin_5", "scmc-mm-mdc"));
                        e.setCancel(Boolean.TRUE);
                        return;
                    }
                }
                // All bill numbers are passed together with the shared org, and billType is set as
                // a custom parameter naming the source entity.
                BillShowParameter showParameter = ManuFactureTraceUtils.createAddNewBillShowParam(billnos, proOrg);
                showParameter.setCustomParam("billType", "im_mdc_mftmanuinbill");
                this.getView().showForm(showParameter);
            }

        }
        // 【倒冲退料】
        if ("rebackflushout".equals(operateKey)) {
            // Same flow as backflushout but loading return bills, with its own mismatch message
            // and billType value.
            ListSelectedRowCollection selects = e.getListSelectedData();
            Object[] entryPrimaryKeyValues = selects.getPrimaryKeyValues();
            QFilter qFilter = new QFilter("id", "in", entryPrimaryKeyValues);
            DynamicObject[] load = BusinessDataServiceHelper.load("im_mdc_mftreturnbill",
                "billno,billstatus,productionorg", new QFilter[] {qFilter});
            if (load != null && load.length == 1) {
                List<String> billnos = new ArrayList<>(1);
                billnos.add(load[0].getString("billno"));
                BillShowParameter showParameter =
                    ManuFactureTraceUtils.createAddNewBillShowParam(billnos, load[0].getDynamicObject("productionorg").getPkValue());
                showParameter.setCustomParam("billType", "im_mdc_mftreturnbill");
                this.getView().showForm(showParameter);
            } else if (load != null && load.length > 1) {
                List<String> billnos = new ArrayList<>(load.length);
                Object proOrg = load[0].getDynamicObject("productionorg").getPkValue();
                for (DynamicObject bill : load) {
                    billnos.add(bill.getString("billno"));
                    if (!proOrg.toString().equals(bill.getDynamicObject("productionorg").getPkValue().toString())) {
                        this.getView().showTipNotification(
                            ResManager.loadKDString("不支持生产组织不同时，执行【倒冲退料】。", "ManufactureInWarehsListPlugin_7", "scmc-mm-mdc"));
                        e.setCancel(Boolean.TRUE);
                        return;
                    }
                }
                BillShowParameter showParameter = ManuFactureTraceUtils.createAddNewBillShowParam(billnos, proOrg);
                showParameter.setCustomParam("billType", "im_mdc_mftreturnbill");
                this.getView().showForm(showParameter);
            }

        }
        // 保存、提交、撤销、审核、反审核操作按批量大小分批处理
        Set<String> op = Sets.newHashSet(OperateEnum.SAVE.getName(), OperateEnum.SUBMIT.getName(),
            OperateEnum.UN_SUBMIT.getName(), OperateEnum.AUDIT.getName(), OperateEnum.UN_AUDIT.getName());
        // The batchop_batchsize variable is set as the string 1000 on the operation option for
        // these five operations only.
        if (op.contains(operateKey)) {
            operate.getOption().setVariableValue("batchop_batchsize", "1000");
        }
    }

    /**
     * 判断完工入库单是否允许复制
     * 
     * @param e 当前事件对象，获取当前选中行
     * @return 禁止复制 -> false;允许复制 -> true;
     */
    private boolean allowCopy(final BeforeDoOperationEventArgs e) {
        // Returns false, blocking the copy, when nothing is selected.
        final ListSelectedRowCollection selectedRows = e.getListSelectedData();
        if (selectedRows.isEmpty()) {
            return Boolean.FALSE;
        }
        // The set drops duplicate entry keys before they go into the in filter.
        Set<Object> entryIDSet = new HashSet<>(selectedRows.size());
        for (int i = 0; i < selectedRows.size(); i++) {
            final ListSelectedRow row = selectedRows.get(i);
            // Every selected row must carry an entry key; one without it aborts with a
            // KDBizException instead of a false result.
            if (row.getEntryPrimaryKeyValue() == null) {
                throw new KDBizException(ResManager.loadKDString("无法获取单据分录的主键，请检查列表数据显示的准确性。",
                    "ManufactureInWarehsListPlugin_6", "scmc-mm-mdc"));
            }
            entryIDSet.add(row.getEntryPrimaryKeyValue());
        }
        // hasSrc starts false and only turns true inside the scan below; the DataSet there is
        // closed by try-with-resources.
        Boolean hasSrc = Boolean.FALSE;
        // 查询选中分录的源单编号，存在源单的分录不允许复制
        try (DataSet ds = QueryServiceHelper.queryDataSet("scmc-ManufactureInWarehsListPlugin-allowCopy", "im_mdc_mftmanuinbill",
            "billentry.srcbillnumber srcbillnumber ,billentry.id id ", new QFilter[] {new QFilter("billentry.id", "in", entryIDSet)}, "")) {
            // Every returned row is read with no early exit; one entry with a non-empty source
            // number is enough to make the result false, so three entries where only the second
            // has a source number still return false.
            while (ds.hasNext()) {
                final Row dsRow = ds.next();
                String srcbillnumber = dsRow.getString("srcbillnumber");
                if (!srcbillnumber.isEmpty()) {
                    hasSrc = Boolean.TRUE;
                }
            }
        }
        return !hasSrc;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Both updatebfstatus and unbackflush run the refresh operation regardless of whether they
        // succeeded.
        if ("updatebfstatus".equals(e.getOperateKey()) || "unbackflush".equals(e.getOperateKey())
                || "updatebfstatus".equals(e.getOperateKey())) {
            getView().invokeOperation("refresh");
        }
        if ("audit".equals(e.getOperateKey())) {
            // The notice needs a non-null result whose validation passed; otherwise nothing is
            // read.
            if (e.getOperationResult() != null && e.getOperationResult().getValidateResult() != null
                    && e.getOperationResult().getValidateResult().isSuccess()) {
                // 读取审核操作返回的倒冲提示信息
                FormOperate formOperate = (FormOperate) e.getSource();
                // backflushInfo defaults to an empty string, so with no message set nothing is
                // shown.
                String backflushInfo = formOperate.getOption().getVariableValue("backflushInfo", "");
                if (StringUtils.isNotEmpty(backflushInfo)) {
                    getView().showTipNotification(backflushInfo);
                }
            }
        }
    }
}
