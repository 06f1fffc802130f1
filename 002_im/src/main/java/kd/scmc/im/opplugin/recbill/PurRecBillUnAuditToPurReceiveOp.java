/*
 * After the unaudit transaction commits, this removes the supplier-collaboration bills created
 * downstream of the unaudited purchase receipts. It first checks the KC0004 integration switch and
 * then the remote isCQConfig result. Bills whose supplier has issuppcolla set are split into blue
 * and red ID lists by the inventory scheme's business direction. For each list, getTargetBillIds
 * collects the downstream bill IDs from the link-down nodes. deleteTargetBill then sends those IDs
 * to the remote unAuditAndDeleteBill service, using pur_receipt for blue bills and
 * pur_receipt_return for red ones. Any remote failure is raised as a KDBizException.
 */
package kd.scmc.im.opplugin.recbill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scmc.im.business.helper.SystemCallParamHelper;

/**
 * 采购入库单反审核后删除供应商协同订单的操作插件
 */
public class PurRecBillUnAuditToPurReceiveOp extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(PurRecBillUnAuditToPurReceiveOp.class);

    // 采购入库单实体
    private static final String PUR_RECEIPT_RECEIVE = "im_purreceivebill";
    // 采购入库实体
    private static final String PUR_RECEIPT = "pur_receipt";
    // 采购退料单实体
    private static final String PUR_RECEIPT_RETURN = "pur_receipt_return";
    // 红字业务方向参数值
    private static final String REVERSE = "1";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // supplier and invscheme are read in afterExecuteOperationTransaction, so they must be in
        // the loaded field list for those reads to have data.
        List<String> keys = e.getFieldKeys();
        keys.add("supplier");
        keys.add("invscheme");
        keys.add("billentry");
    }

    /**
     * 反审核事务提交后删除协同订单
     *
     * @param e 操作参数
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // With no bills there is nothing to trace, so the method returns before the integration
        // switch or any remote service is touched.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        /*
         * 反审核采购入库单
         * 1.判断是否开启系统集成
         * 2.查询供应商协同是否来源苍穹
         * 3.判断供应商是否是协同配置的
         * 4.调用供应商协同提供的删除协同订单接口
         */
        // 1.判断是否开启系统集成
        if (!SystemCallParamHelper.isEnable("sbs_intersystemcallconf", "KC0004")) {
            // When integration is off, the method returns before any remote call, so unauditing
            // works without the collaboration service.
            return;
        }

        int length = dataEntities.length;
        // 调用删除协同接口的蓝字采购入库单ID
        List<Long> blueIds = new ArrayList<>();
        // 调用删除协同接口的红字采购入库单ID
        List<Long> redIds = new ArrayList<>(16);

        // 2.查询供应商协同是否来源苍穹
        boolean isCQConfig;
        try {
            // This call is made once per operation, not once per bill. A failure stops the whole
            // post-processing with a retry message, and the cause goes to the log.
            isCQConfig = (Boolean) DispatchServiceHelper.invokeBizService("scm", "pur", "IBillGenericService", "isCQConfig");
        } catch (Exception exception) {
            log.error("调用供应商协同提供的查看是否来源苍穹接口异常", exception);
            throw new KDBizException(ResManager.loadKDString("调用供应商协同提供的查看是否来源苍穹接口异常, 请稍后重试", "PurRecBillUnAuditToPurReceiveOp_4", "scmc-im-opplugin", new Object[0]));
        }
        for (int i = 0; i < length; i++) {
            DynamicObject bill = dataEntities[i];
            DynamicObject supplier = bill.getDynamicObject("supplier");
            // Bills without a supplier cannot be collaborative, so they are skipped. invScheme,
            // however, is dereferenced without a null check.
            if (supplier == null) {
                continue;
            }
            DynamicObject invScheme = bill.getDynamicObject("invscheme");
            String bizDirection = invScheme.getString("bizdirection");
            // A bill counts as red only when bizdirection equals "1". Any other value, including
            // null, puts it in the blue list.
            boolean isRedBill = REVERSE.equals(bizDirection);
            boolean isSuppColla = supplier.getBoolean("issuppcolla");
            // isCQConfig has the same value for every bill. When it is false, both lists stay
            // empty and nothing is deleted.
            if (isSuppColla && isCQConfig) {
                // 3.判断供应商是否是协同配置的
                if (isRedBill) {
                    redIds.add((Long) bill.getPkValue());
                } else {
                    blueIds.add((Long) bill.getPkValue());
                }
            }
        }

        // Example: bill 11 with direction "0" and bill 12 with direction "1" give blueIds [11] and
        // redIds [12]. Targets linked from 11 are deleted as pur_receipt, and those linked from 12
        // as pur_receipt_return.
        if (!blueIds.isEmpty()) {
            // 4.查询下游协同单据并删除

            List<BFRowLinkDownNode> loadLinkDownNodes = BFTrackerServiceHelper.loadLinkDownNodes(PUR_RECEIPT_RECEIVE, blueIds.toArray(new Long[0]), OperateOption.create());

            // 查询目标单据IDS
            Set<Object> findTargetBillIds = getTargetBillIds(loadLinkDownNodes);
            deleteTargetBill(findTargetBillIds, PUR_RECEIPT);
        }

        if (!redIds.isEmpty()) {
            // 4.查询下游协同单据并删除

            List<BFRowLinkDownNode> loadReturnLinkDownNodes = BFTrackerServiceHelper.loadLinkDownNodes(PUR_RECEIPT_RECEIVE, redIds.toArray(new Long[0]), OperateOption.create());
            // 查询目标单据IDS
            Set<Object> findReturnTargetBills = getTargetBillIds(loadReturnLinkDownNodes);
            deleteTargetBill(findReturnTargetBills, PUR_RECEIPT_RETURN);
        }
    }

    /**
     * 根据单据关联信息查询目标单据
     *
     * @param loadLinkDownNodes 下游关联节点
     */
    private Set<Object> getTargetBillIds(List<BFRowLinkDownNode> loadLinkDownNodes) {
        Set<Object> findTargetBillIds = new HashSet<>();

        // Only the direct target nodes of each source node are read, one level deep. The set
        // removes repeats, so if two entry rows both link to bill 500, the result is {500} and the
        // bill is deleted once.
        for (BFRowLinkDownNode node : loadLinkDownNodes) {
            Map<BFRowId, BFRowLinkDownNode> srowIdMap = node.getTNodes();
            for (BFRowLinkDownNode sNode : srowIdMap.values()) {
                // 目标单据ID
                Long targetBillId = sNode.getRowId().getBillId();
                findTargetBillIds.add(targetBillId);
            }
        }
        return findTargetBillIds;
    }

    /**
     * 删除协同订单
     *
     * @param findTargetBillIds 目标单据PK
     * @param entityName        实体
     */
    private void deleteTargetBill(Set<Object> findTargetBillIds, String entityName) {
        // An empty set means no downstream bills, so no remote delete is sent.
        if (findTargetBillIds == null || findTargetBillIds.isEmpty()) {
            return;
        }
        // 组织接口参数
        Map param = new HashMap<>(2);
        // The IDs are passed in a map holding "ids" and "entityName", the parameter shape sent to
        // unAuditAndDeleteBill.
        List list = new ArrayList<>(findTargetBillIds);
        param.put("ids", list);
        param.put("entityName", entityName);
        try {
            log.info("开始调用供应商协同提供的删除协同订单接口");
            Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("scm", "pur", "IBillGenericService", "unAuditAndDeleteBill", new Object[]{param});
            log.info("调用供应商协同提供的删除协同订单接口结果 --> " + result);
            // The result must contain a "success" entry. The KDBizException thrown below is caught
            // by the catch block that follows, which logs it and rethrows it with the generic
            // retry message.
            boolean success = (boolean) result.get("success");
            if (!success) {
                // 接口返回的提示信息
                String msg = (String) result.get("message");
                throw new KDBizException(String.format(ResManager.loadKDString("调用供应商协同提供的删除协同订单接口失败：%s", "PurRecBillUnAuditToPurReceiveOp_5", "scmc-im-opplugin", new Object[0]), msg));
            }
        } catch (Exception ex) {
            log.error("调用供应商协同提供的删除协同订单接口异常", ex);
            throw new KDBizException(ResManager.loadKDString("调用供应商协同提供的删除协同订单接口失败, 请稍后重试", "PurRecBillUnAuditToPurReceiveOp_1", "scmc-im-opplugin", new Object[0]));
        }
    }
}
