/*
 * Drives the edit form of a balance-inventory advice bill (entity im_balanceinv_advice). Its main
 * job is the toolbar "entrycancel" action. The selected open entries are split into type "A" and
 * type "F" groups and pushed through a conversion rule into new advice bills. In one transaction
 * the new bills are saved, reservations are released, source quantities are written back and the
 * chosen entries are marked cancelled and closed. Cancel actions are refused while the form has
 * unsaved edits, row split needs exactly one open row, and plan start and finish dates on a row
 * are kept in order.
 */
package kd.scmc.im.formplugin.balanceinv;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.fs.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.reserve.mservice.ReserveService;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;
import kd.scmc.im.utils.GetAdviceType;
import kd.scmc.im.utils.InvAdviceReserveRelease;

public class BalanceInvAdviceEditPlugin extends AbstractFormPlugin {

    /**
     * Long-to-Long maps that live as long as this plugin instance and are handed to
     * BalanceInvExecuteHelper.handlePurAdvice for every pushed entry, so whatever that helper
     * stores in them is reused across later entry-cancel clicks on the same form.
     */
    private Map<Long, Long> purOrg2AccountOrgCache = new HashMap<>();
    private Map<Long, Long> purOrg2InvOrgCache = new HashMap<>();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this listener on the advice toolbar, beforeItemClick and itemClick would not
        // fire for "entrycancel" and "entryrowsplitop".
        addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String opKey = operate.getOperateKey();
        // The entry-cancel work pushes from the saved bill and reloads it in
        // updateSourceBillFields, then refreshes the form. Unsaved edits would be ignored and then
        // lost, so the operation is cancelled while getDataChanged reports changes.
        if ("cancel".equals(opKey) || "entrycancel".equals(opKey)) {
            boolean isChanged = this.getModel().getDataChanged();
            if (isChanged) {
                this.getView().showTipNotification(ResManager.loadKDString("取消调拨失败：检测到有更改内容，请先保存再执行相关操作。",
                        "BalanceInvAdviceEditPlugin_7", "scmc-im-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String opKey = evt.getOperationKey();
        // The same unsaved-changes guard is applied at toolbar level, because "entrycancel" is
        // handled in itemClick rather than only as a form operation.
        if ("entrycancel".equals(opKey)) {
            boolean isChanged = this.getModel().getDataChanged();
            if (isChanged) {
                this.getView().showTipNotification(ResManager.loadKDString("取消调拨失败：检测到有更改内容，请先保存再执行相关操作。",
                        "BalanceInvAdviceEditPlugin_7", "scmc-im-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        } else if ("entryrowsplitop".equals(opKey)) {
            int[] rowIndex = getSelectedRowsIndex();
            // A split needs exactly one row: an empty selection or two or more rows both cancel
            // the click.
            if (rowIndex.length <= 0 || rowIndex.length > 1) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请选择一行数据。", "BalanceInvAdviceEditPlugin_0",
                                "scmc-im-formplugin", new Object[0]));
                evt.setCancel(true);
            } else {
                String isClosed = (String) this.getModel().getValue("isclosed", rowIndex[0]);
                String isCancel = (String) this.getModel().getValue("iscancel", rowIndex[0]);
                // Elsewhere in this class "A" in iscancel and isclosed is treated as the open
                // state. A "B" in either field blocks the split.
                if ("B".equals(isClosed) || "B".equals(isCancel)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("所选分录已经关闭或作废，请选择状态正常的分录。", "BalanceInvAdviceEditPlugin_1",
                                    "scmc-im-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String opKey = evt.getOperationKey();
        if ("entrycancel".equals(opKey)) {
            // Bill-level checks (status "A", advice type "D" or "E") run before the row selection
            // is examined. A non-empty message stops the action with only a tip.
            String errorMsg = this.getValidateErrorMsg();
            if (!StringUtils.isEmpty(errorMsg)) {
                this.getView().showTipNotification(errorMsg);
                return;
            }
            int[] rowIndex = getSelectedRowsIndex();
            // Only an empty selection is rejected here. Several rows may be cancelled at once,
            // unlike the single-row split.
            if (rowIndex.length <= 0) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请选择一行数据。", "BalanceInvAdviceEditPlugin_0",
                                "scmc-im-formplugin", new Object[0]));
                return;
            }
            DynamicObject invBill = (DynamicObject) this.getModel().getDataEntity(true);
            String billNo = (String) this.getModel().getValue("billno");
            DynamicObject supplyOrg = invBill.getDynamicObject("supplyorg");
            DynamicObject supplier = invBill.getDynamicObject("supplier");
            DynamicObject invOrg = invBill.getDynamicObject("org");
            // At least one owner source is required. When both supply org and supplier are
            // missing, the whole click fails with an exception naming the bill number.
            if (supplyOrg == null && supplier == null) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("操作失败，单据%s的供应组织和供应商同时为空，不能释放预留。",
                                "InvAdviceReserveRelease_0", "scmc-im-formplugin", new Object[0]),
                        billNo));
            }
            long ownerId = supplyOrg == null ? (long) supplier.getPkValue() : (long) supplyOrg.getPkValue();
            Object invBillId = invBill.getPkValue();
            String demandKind = invBill.getString("demandkind");
            // The demand kind maps to the business type passed as a string to buildCommonParam:
            // "A" gives 2, "B" gives 3, and any other value, including null, keeps 1.
            int bizType = 1;
            if ("A".equals(demandKind)) {
                bizType = 2;
            } else if ("B".equals(demandKind)) {
                bizType = 3;
            }
            // 构建下推参数
            List<DynamicObject> billEntrys = getSelectedEntryRow(rowIndex);
            // getSelectedEntryRow keeps only rows whose iscancel and isclosed are both "A". If
            // every selected row was already closed or cancelled, nothing is pushed or saved.
            if (billEntrys.isEmpty()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("所选分录已经关闭或作废，请选择状态正常的分录。", "BalanceInvAdviceEditPlugin_1",
                                "scmc-im-formplugin", new Object[0]));
                return;
            }
            List<Map<String, Object>> param = GetAdviceType.buildCommonParam(billEntrys, String.valueOf(bizType),
                    invBillId, invOrg.getPkValue());
            // The returned set holds entry primary keys. getBotpSelectedRow compares each entry's
            // pk against it to decide which entries become type "F".
            Set<Object> purFocusEntityId = GetAdviceType.getAdviceType(param);
            Map<String, List<ListSelectedRow>> selectedRow = getBotpSelectedRow(purFocusEntityId, invBillId, billEntrys);
            // 下推转换
            List<DynamicObject> saveToDataBase = new ArrayList<>();
            for (Map.Entry<String, List<ListSelectedRow>> entry : selectedRow.entrySet()) {
                String adviceType = entry.getKey();
                List<ListSelectedRow> value = entry.getValue();
                // Each advice-type group is pushed on its own, so every target bill carries one
                // type. An empty group is skipped; for example, if all selected entries are in the
                // returned set, only the "F" push runs.
                if (!value.isEmpty()) {
                    List<DynamicObject> targetBills = doPush(value);
                    // 设置建议类型并处理分录字段
                    handleFieldValue(adviceType, targetBills);
                    saveToDataBase.addAll(targetBills);
                }
            }
            // Saving the pushed bills, releasing reservations, writing back source quantities and
            // updating this bill share one required transaction. Any Throwable marks it for
            // rollback and is rethrown, so the success tip is not shown and the refresh below is
            // not reached.
            try (TXHandle h = TX.required("im_im_balanceinv_advice_entrycancel")) {
                try {
                    // 调用保存的服务方法，返回结果对象
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("isStrict", "false");
                    option.setVariableValue("mutex_writeback", "false");
                    OperationResult opResult = SaveServiceHelper.saveOperate("im_balanceinv_advice",
                            saveToDataBase.toArray(new DynamicObject[saveToDataBase.size()]), option);
                    // A failed save throws before any reservation is released, and the transaction
                    // is rolled back.
                    if (!opResult.isSuccess()) {
                        throw new KDBizException(opResult.getMessage());
                    }
                    // Release is keyed by this one bill id and the ids of the surviving open
                    // selected entries, both sent as JSON arrays. Rows filtered out earlier are
                    // not released.
                    List<Long> billIdList = new ArrayList<Long>(1);
                    billIdList.add((Long) invBillId);
                    List<Long> entryIdList = new ArrayList<Long>(billEntrys.size());
                    for (DynamicObject billEntry : billEntrys) {
                        entryIdList.add(billEntry.getLong("id"));
                    }
                    OperationResult result = ReserveService.releaseReserve("im_balanceinv_advice",
                            JSON.toJSONString(billIdList), JSON.toJSONString(entryIdList));
                    if (!result.isSuccess()) {
                        throw new KDBizException(result.getMessage());
                    }
                    // 回写来源单据数量
                    InvAdviceReserveRelease.writeBackSourceBillQty(billEntrys);
                    // 更新当前单据的作废、关闭状态
                    updateSourceBillFields(rowIndex);
                    // Reached only when every step above succeeded. A thrown error skips both this
                    // tip and the refresh.
                    this.getView().showSuccessNotification(ResManager.loadKDString("取消调拨成功。", "BalanceInvAdviceEditPlugin_4",
                            "scmc-im-formplugin", new Object[0]));
                } catch (Throwable e1) {
                    h.markRollback();
                    throw e1;
                }
            }
            // 刷新界面
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // After a form-level "cancel" the view is refreshed so the stored result of the operation
        // is shown. The "entrycancel" path refreshes itself in itemClick.
        if ("cancel".equals(opKey)) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Returns null when entry cancel is allowed. The status check comes first, so a bill with
     * status "B" and type "D" gets the status message, not the type message.
     */
    private String getValidateErrorMsg() {
        String billStatus = (String) this.getModel().getValue("billstatus");
        String adviceType = (String) this.getModel().getValue("advicetype");
        boolean canPush = "D".equals(adviceType) || "E".equals(adviceType);
        String errorMsg = null;
        if (!"A".equals(billStatus)) {
            errorMsg = ResManager.loadKDString("只有暂存的单据才允许取消调拨。", "BalanceInvAdviceEditPlugin_2", "scmc-im-formplugin",
                    new Object[0]);
        } else if (!canPush) {
            errorMsg = ResManager.loadKDString("只有建议类型为VMI调拨、调拨建议的单据才允许取消调拨。",
                    "BalanceInvAdviceEditPlugin_3", "scmc-im-formplugin", new Object[0]);
        }
        return errorMsg;
    }

    /**
     * Pushes the given entry rows with the fixed conversion rule from im_balanceinv_advice to the
     * same entity, without a rights check and with a conversion report. Any failure becomes a
     * KDBizException carrying the push message. Target bills are loaded with reference data filled
     * by BusinessDataReader, so handleFieldValue can read org.id from them.
     */
    private List<DynamicObject> doPush(List<ListSelectedRow> selectedRows) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setRuleId("1681247403891635200");
        pushArgs.setSourceEntityNumber("im_balanceinv_advice");
        pushArgs.setTargetEntityNumber("im_balanceinv_advice");
        pushArgs.setHasRight(false);
        pushArgs.setAppId("im");
        pushArgs.setBuildConvReport(true);
        pushArgs.setSelectedRows(selectedRows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        if (!pushResult.isSuccess()) {
            String errMessage = pushResult.getMessage();
            throw new KDBizException(String.format(ResManager.loadKDString("下推失败：%s", "BalanceInvAdviceEditPlugin_5",
                    "scmc-im-formplugin", new Object[0]), errMessage));
        }
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("im_balanceinv_advice");
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(new IRefrencedataProvider() {
            @Override
            public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                BusinessDataReader.loadRefence(objs, dType);
            }
        }, targetMainType);
        return targetBillObjs;
    }

    /**
     * Each entry becomes a selected row keyed by the source bill id and its entry pk under
     * "entryentity". Entries whose pk is in the set go to "F" and the rest to "A". Both keys are
     * always present, possibly with empty lists, which itemClick skips.
     */
    private Map<String, List<ListSelectedRow>> getBotpSelectedRow(Set<Object> set, Object sourceBillId,
                                                                  List<DynamicObject> billEntrys) {
        List<ListSelectedRow> purOutRows = new ArrayList<>();
        List<ListSelectedRow> purFocusRows = new ArrayList<>();
        for (DynamicObject billEntry : billEntrys) {
            Object billEntryId = billEntry.getPkValue();
            ListSelectedRow currentRow = new ListSelectedRow();
            // 用分录作为下推的单据行
            currentRow.setPrimaryKeyValue(sourceBillId);
            currentRow.setEntryEntityKey("entryentity");
            currentRow.setEntryPrimaryKeyValue(billEntry.getPkValue());
            if (set.contains(billEntryId)) {
                purFocusRows.add(currentRow);
            } else {
                purOutRows.add(currentRow);
            }
        }
        Map<String, List<ListSelectedRow>> result = new HashMap<>(2);
        result.put("A", purOutRows);
        result.put("F", purFocusRows);
        return result;
    }

    /**
     * 更新当前建议单的分录作废、关闭状态及整单作废信息
     *
     * @param rowIndex 所选分录行号
     */
    private void updateSourceBillFields(int[] rowIndex) {
        // 更新分录字段：关闭状态、作废状态，整单字段：作废人、作废时间、单据状态
        Object invAdviceId = this.getView().getModel().getDataEntity(true).getPkValue();
        // A fresh copy is loaded with only the status and repeal fields, so the save below writes
        // those fields and not the form's in-memory values.
        DynamicObject invAdvice = BusinessDataServiceHelper.loadSingle(invAdviceId, "im_balanceinv_advice",
                "repealuser,repealtime,billstatus,entryentity.iscancel,entryentity.isclosed");
        DynamicObjectCollection invAdviceEntry = invAdvice.getDynamicObjectCollection("entryentity");
        // Only selected entries that are still open and not cancelled are flagged. The repeal user
        // and time are set only if no other entry is still uncancelled. The bill status becomes
        // "D" only if no other entry is still open. For example, with
        // three entries, rows 0 and 1 selected and row 2 cancel="A", the repeal user is left
        // unset.
        boolean needUpdateUser = true;
        boolean needUpdateStatus = true;
        for (int i = 0; i < invAdviceEntry.size(); i++) {
            DynamicObject entryBill = invAdviceEntry.get(i);
            // Row i of the loaded collection is matched against the grid's selected indexes, which
            // assumes both keep the same entry order. A selected row that is not fully open falls
            // to the else branch. For example, a selected row with iscancel "A" and isclosed "B"
            // is left unchanged and still keeps the repeal user unset.
            if (isContains(rowIndex, i) && "A".equals(entryBill.getString("iscancel"))
                    && "A".equals(entryBill.getString("isclosed"))) {
                entryBill.set("iscancel", "B"); // 是否作废=是
                entryBill.set("isclosed", "B");// 是否关闭状态=是
            } else {
                String entryIsCancel = entryBill.getString("iscancel");
                String entryIsClosed = entryBill.getString("isclosed");
                if ("A".equals(entryIsCancel)) {
                    needUpdateUser = false;
                }
                if ("A".equals(entryIsClosed)) {
                    needUpdateStatus = false;
                }
            }
        }
        // The repeal user comes from the current request context and the repeal time is the
        // server's current time. Both are set together or not at all.
        if (needUpdateUser) {
            long currentUserId = RequestContext.get().getCurrUserId();
            invAdvice.set("repealuser", currentUserId);// 作废人
            invAdvice.set("repealtime", new Date());// 作废时间
        }
        if (needUpdateStatus) {
            invAdvice.set("billstatus", "D");// 单据状态
        }
        IDataEntityType iDataEntityType = invAdvice.getDataEntityType();
        SaveServiceHelper.save(iDataEntityType, new DynamicObject[]{invAdvice});
    }

    /**
     * 判断行号是否在所选行中
     */
    private boolean isContains(int[] rowIndex, int target) {
        // A linear scan of the selection; an empty array always yields false.
        for (int i : rowIndex) {
            if (i == target) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取所选行中未作废且未关闭的分录
     *
     * @param index 所选分录行号
     * @return 分录对象
     */
    private List<DynamicObject> getSelectedEntryRow(int[] index) {
        // Reads the in-memory view model, not the database, and keeps the order of the selection
        // array. Rows already cancelled or closed are left out.
        List<DynamicObject> entryEntity = new ArrayList<>();
        IDataModel dataModel = this.getView().getModel();
        for (int rowIndex : index) {
            DynamicObject billEntry = dataModel.getEntryRowEntity("entryentity", rowIndex);
            String isCancel = billEntry.getString("iscancel");
            String isClosed = billEntry.getString("isclosed");
            if ("A".equals(isCancel) && "A".equals(isClosed)) {
                entryEntity.add(billEntry);
            }
        }
        return entryEntity;
    }

    /**
     * 设置建议类型，清空供应组织，并处理分录字段
     *
     * @param adviceType  建议类型
     * @param adviceBills 建议单
     */
    private void handleFieldValue(String adviceType, List<DynamicObject> adviceBills) {
        // Each pushed bill gets the group's advice type and its supply org cleared by setting 0.
        // Every entry is then passed to handlePurAdvice with the bill's org id, so each target
        // bill must have an org.
        for (DynamicObject bill : adviceBills) {
            bill.set("advicetype", adviceType);
            bill.set("supplyorg", 0);
            Long balanceOrgId = (Long) bill.getDynamicObject("org").getLong("id");
            DynamicObjectCollection entryCol = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryCol) {
                BalanceInvExecuteHelper.handlePurAdvice(entry, balanceOrgId, purOrg2AccountOrgCache,
                        purOrg2InvOrgCache);
            }
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // 分录计划日期变化
        if ("planfinishdate".equals(key) || "planstartdate".equals(key)) {
            // Only the first change in the change set is handled, so when several rows change in
            // one event, only that first row is checked.
            ChangeData changeData = e.getChangeSet()[0];
            int index = changeData.getRowIndex();
            datePropertyChange(key, index);
        }
    }

    /**
     * When the finish date falls before the start date, the field the user did not edit is set to
     * the edited value. For example, start the 10th and a new finish of the 5th moves the start to
     * the 5th. The setValue call fires propertyChanged again, but the dates are then equal, so no
     * loop occurs. If either date is null, nothing happens. The tip shows the 1-based row number
     * for 3000 ms.
     */
    private void datePropertyChange(String key, int rowIndex) {
        Date startDate = (Date) this.getModel().getValue("planstartdate", rowIndex);
        Date finishedDate = (Date) this.getModel().getValue("planfinishdate", rowIndex);
        if (finishedDate != null && startDate != null && finishedDate.before(startDate)) {
            if ("planfinishdate".equals(key)) {
                this.getModel().setValue("planstartdate", finishedDate, rowIndex);
            } else {
                this.getModel().setValue("planfinishdate", startDate, rowIndex);
            }
            this.getView()
                    .showTipNotification(
                            String.format(ResManager.loadKDString("注意：分录行第%s行计划完成日期不能小于计划开始日期，已同步修改。",
                                    "BalanceInvAdviceEditPlugin_6", "scmc-im-formplugin", new Object[0]), rowIndex + 1),
                            3000);
        }
    }

    private int[] getSelectedRowsIndex() {
        // Indexes are grid row positions, which itemClick and updateSourceBillFields treat as
        // positions in the entry collection.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        return entryGrid.getSelectRows();
    }
}
