/*
 * Cancels balance inventory advice bills by pushing their open rows into new advice bills of the
 * same entity, all inside the operation transaction. beginOperationTransaction reloads the full
 * bills and asks GetAdviceType which rows are focus rows. It then groups the rows that are neither
 * cancelled nor closed into "A" and "F" lists, pushes each non-empty list through one conversion
 * rule, fills advice type and org fields on the targets, and saves all targets in one call. Only
 * after that save succeeds does it release reservations, write back source quantities and mark the
 * pushed source rows cancelled and closed. A failed push or save throws KDBizException. The two
 * org maps are shared by every handleFieldValue call on this plugin instance and passed to
 * BalanceInvExecuteHelper.
 */
package kd.scmc.im.opplugin.balanceinv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;
import kd.scmc.im.opplugin.balanceinv.validator.BalanceInvCancelValidator;
import kd.scmc.im.utils.GetAdviceType;
import kd.scmc.im.utils.InvAdviceReserveRelease;

/**
 * im_balanceinv_advice
 * 库存均衡建议单作废：未作废且未关闭的分录下推生成新建议单，源单分录作废标志 = B
 */
public class BalanceInvCancelOp extends AbstractOperationServicePlugIn {

    /**
     * 采购组织->核算组织
     */
    private Map<Long, Long> purOrg2AccountOrgCache = new HashMap<>();
    /**
     * 采购组织->收货库存组织
     */
    private Map<Long, Long> purOrg2InvOrgCache = new HashMap<>();


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new BalanceInvCancelValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 加载完整的建议单数据
        DynamicObject[] invAdviceBills = queryData(e.getDataEntities());

        // 1.组装判断关注业务实体所需的参数
        List<Map<String, Object>> param = new ArrayList<>();
        // Targets from both advice-type groups are collected here so they can be saved together in
        // one call.
        List<DynamicObject> saveToDataBase = new ArrayList<>();

        for (DynamicObject invAdviceBill : invAdviceBills) {
            String demandKind = invAdviceBill.getString("demandkind");
            // Maps demandkind to the business type sent to GetAdviceType: "A" gives 2, "B" gives
            // 3, and any other value, null included, keeps 1. The number is passed as its string
            // form.
            int bizType = 1;
            if ("A".equals(demandKind)) {
                bizType = 2;
            } else if ("B".equals(demandKind)) {
                bizType = 3;
            }
            Object invBillId = invAdviceBill.getPkValue();
            DynamicObject invOrg = invAdviceBill.getDynamicObject("org");
            DynamicObjectCollection adviceBillEntrys = invAdviceBill.getDynamicObjectCollection("entryentity");
            param.addAll(GetAdviceType.buildCommonParam(adviceBillEntrys, String.valueOf(bizType), invBillId, invOrg.getPkValue()));
        }
        // With no parameters, for example when no bill has an entry row, it returns before any
        // push or save, and no source field is updated.
        if (param.isEmpty()) {
            return;
        }
        // 获取到关注实体行ID待用
        Set<Object> purFocusEntityId = GetAdviceType.getAdviceType(param);
        // 每个单据上,未作废且未关闭的分录行id
        Set<Long> pushEntryId=new HashSet<>(16);
        // 2.把下推的数据按建议类型分别封装ListSelectedRows
        Map<String, List<ListSelectedRow>> selectedRow = getBotpSelectedRow(purFocusEntityId, invAdviceBills, pushEntryId);
        // The map always holds both keys "A" and "F". It is a HashMap, so the order of the two
        // pushes is not fixed.
        for (Map.Entry<String, List<ListSelectedRow>> entry : selectedRow.entrySet()) {
            String adviceType = entry.getKey();
            List<ListSelectedRow> value = entry.getValue();
            // An empty group is skipped so that push is never called with no selected rows.
            if (value.isEmpty()) {
                continue;
            }
            // 3.下推
            List<DynamicObject> targetBills = doPush(value);
            // 4.核心字段赋值
            handleFieldValue(adviceType, targetBills);
            saveToDataBase.addAll(targetBills);
        }
        // 5.存库
        OperateOption option = OperateOption.create();
        option.setVariableValue("isStrict", "false");
        option.setVariableValue("mutex_writeback", "false");
        // All targets are saved through the advice entity's save operation. When every row was
        // already cancelled or closed, the list is empty and the call still runs with an empty
        // array.
        OperationResult opResult = SaveServiceHelper.saveOperate("im_balanceinv_advice", saveToDataBase.toArray(new DynamicObject[saveToDataBase.size()]), option);
        // Reservation release, write-back and source flag updates depend on the new bills being
        // stored, so they run only on success.
        if (opResult.isSuccess()) {
            // 6.释放预占量&&源单下推量回写
            InvAdviceReserveRelease.releaseReservation(Arrays.stream(invAdviceBills).collect(Collectors.toList()));
            InvAdviceReserveRelease.writeBackSourceBillQty(invAdviceBills);
            // 作废&&关闭标志位更新
            updateSourceBillFields(invAdviceBills, pushEntryId);
        } else {
            // Throwing with the save's message stops the transaction step before any source bill
            // is touched.
            throw new KDBizException(opResult.getMessage());
        }
    }

    /**
     * 库存均衡单数据 view
     *
     * @param dynamicObjects :dataEntities数据
     * @return 加载后的数据，带有子单据体
     */
    private DynamicObject[] queryData(DynamicObject[] dynamicObjects) {
        // Collects the primary keys so that the bills can be reloaded with the full advice entity
        // type, entry collection included.
        Object[] ids = new Object[dynamicObjects.length];
        for (int i = 0; i < dynamicObjects.length; i++) {
            ids[i] = dynamicObjects[i].getPkValue();
        }
        return BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("im_balanceinv_advice"));
    }

    /**
     * 服务插件下推实现
     *
     * @param selectedRows 下推的源单分录行
     * @return 返回目标单List<DynamicObject>
     */
    private List<DynamicObject> doPush(List<ListSelectedRow> selectedRows) {
        PushArgs pushArgs = new PushArgs();
        // Source and target are the same entity, and one fixed conversion rule id is used for both
        // advice-type groups.
        pushArgs.setRuleId("1681247403891635200");
        pushArgs.setSourceEntityNumber("im_balanceinv_advice");
        pushArgs.setTargetEntityNumber("im_balanceinv_advice");
        pushArgs.setHasRight(false);
        pushArgs.setAppId("im");
        pushArgs.setSelectedRows(selectedRows);
        // push下推
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        // A push failure throws with a localized message wrapping the conversion error, so nothing
        // from this operation gets saved.
        if (!pushResult.isSuccess()) {
            String errMessage = pushResult.getMessage();
            throw new KDBizException(String.format(ResManager.loadKDString("下推失败：%s", "BalanceInvCancelOp_0", "scmc-im-opplugin", new Object[0]), errMessage));
        }
        // 目标单加载
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("im_balanceinv_advice");
        // targetBillObjs为下推生成的目标单单据数组
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(new IRefrencedataProvider() {
            @Override
            public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                BusinessDataReader.loadRefence(objs, dType);
            }
        }, targetMainType);
        return targetBillObjs;
    }

    /**
     * 封装下推List<ListSelectedRow></>
     *
     * @param entryEntityId 关注实体行
     * @return Map<建议类型, List < ListSelectedRow>>
     */
    private Map<String, List<ListSelectedRow>> getBotpSelectedRow(Set<Object> entryEntityId, DynamicObject[] invAdviceBills, Set<Long> pushEntryId) {
        // 按建议类型分组的下推行
        List<ListSelectedRow> purOutRows = new ArrayList<>();
        // The "F" list takes rows that GetAdviceType returned as focus rows, and the "A" list
        // takes all other open rows.
        List<ListSelectedRow> purFocusRows = new ArrayList<>();
        for (DynamicObject invAdviceBill : invAdviceBills) {
            Object sourceBillId = invAdviceBill.getPkValue();
            DynamicObjectCollection entryBills = invAdviceBill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryBill : entryBills) {
                // 判断关闭标志位
                String isClosed = entryBill.getString("isclosed");
                // 判断作废标志位
                String isCencel = entryBill.getString("iscancel");
                Object entryBillId = entryBill.getPkValue();
                // 已作废或已关闭的分录跳过
                if ("B".equals(isCencel) || "B".equals(isClosed)) {
                    continue;
                }
                ListSelectedRow currentRow = new ListSelectedRow();
                currentRow.setPrimaryKeyValue(sourceBillId);
                currentRow.setEntryEntityKey("entryentity");
                currentRow.setEntryPrimaryKeyValue(entryBillId);
                // 符合要求的分录都收集下，待会作废和关闭标志位更新
                pushEntryId.add((Long) entryBillId);
                // Matching uses object equality: a row with key 1001L counts as a focus row only
                // if the set holds Long 1001, not another numeric type or a string.
                if (entryEntityId.contains(entryBillId)) {
                    // 关注实体行装到purFocusRows
                    purFocusRows.add(currentRow);
                } else {
                    purOutRows.add(currentRow);
                }
            }
        }
        // Both keys are always put, even when a list is empty, and the caller skips the empty
        // ones.
        Map<String, List<ListSelectedRow>> result = new HashMap<>(2);
        result.put("A", purOutRows);
        result.put("F", purFocusRows);
        return result;
    }


    /**
     * 建议类型不同 补充字段
     *
     * @param adviceType 建议类型 A:普通行，F: 关注实体行
     */
    private void handleFieldValue(String adviceType, List<DynamicObject> adviceBills) {
        for (DynamicObject bill : adviceBills) {
            // 建议类型
            bill.set("advicetype", adviceType);
            // The supply org is reset to 0 on every pushed bill.
            bill.set("supplyorg", 0);
            Long balanceOrgId = bill.getDynamicObject("org").getLong("id");
            // 单据体上的几个关键字段待推导
            DynamicObjectCollection entryCol = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryCol) {
                // 库存组织，核算组织，采购组织
                BalanceInvExecuteHelper.handlePurAdvice(entry, balanceOrgId, purOrg2AccountOrgCache, purOrg2InvOrgCache);
            }
        }
    }

    /**
     * 源单字段更新
     *
     * @param invAdviceBill ：原始入参
     */
    private void updateSourceBillFields(DynamicObject[] invAdviceBill, Set<Long> pushEntryId) {
        // The current user is read once and recorded as the cancelling user on every bill.
        long currentUserId = RequestContext.get().getCurrUserId();
        for (DynamicObject adviceBill : invAdviceBill) {
            for (DynamicObject entry : adviceBill.getDynamicObjectCollection("entryentity")) {
                // 下推的分录更新
                if (pushEntryId.contains(entry.getLong("id"))) {
                    entry.set("iscancel", "B");
                    entry.set("isclosed", "B");
                }
            }
            // 作废信息更新
            adviceBill.set("repealuser", currentUserId);
            adviceBill.set("repealtime", new Date());
            adviceBill.set("billstatus", "D");
        }
        // The reloaded bills, not the operation's data entities, are the objects saved here.
        SaveServiceHelper.save(invAdviceBill);
    }
}
