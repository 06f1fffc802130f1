/*
 * Runs after inbound bills are un-audited and removes the purchase-side bills generated from them
 * through a supplier collaboration service. It proceeds only when inter-system parameter KC0004 is
 * enabled and the remote isCQConfig call returns true. Bills whose supplier is marked as a
 * collaboration supplier are split by the scheme's business direction into red and blue lists. For
 * each list, downstream links of im_purinbill are traced, the target bill ids are collected, and
 * the service un-audits and deletes them as pur_instock for blue bills or pur_return for red
 * bills. A failure in either remote call is logged and rethrown as KDBizException.
 */
package kd.scmc.im.opplugin.inbill;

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
 * 入库单反审核删除采购入库单
 * 
 *
 */
public class PurInbillUnAuditToPurInstockOp extends AbstractOperationServicePlugIn {

	private static final Log log = LogFactory.getLog(PurInbillUnAuditToPurInstockOp.class);

	private static final String PUR_PURINSOTCK = "pur_instock";

	private static final String PUR_RETURN = "pur_return";

	/**
	 * Value of the scheme's bizdirection that marks a red (reverse) bill; every other value is
	 * treated as blue.
	 */
	private static final String REVERSE = "1";

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> keys = e.getFieldKeys();
		keys.add("supplier");
		keys.add("invscheme");
		keys.add("biztype");
		keys.add("billentry");
		keys.add("isinitbill");
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		// With no bills there is nothing to trace, so the parameter and remote checks are skipped
		// entirely.
		if (dataEntities == null || dataEntities.length == 0) {
			return;
		}

		// 判断系统间参数是否启用
		boolean enable = SystemCallParamHelper.isEnable("sbs_intersystemcallconf", "KC0004");
		if (!enable) {
			return;
		}

		int length = dataEntities.length;
		List<Long> blueIds = new ArrayList<>(16);
		List<Long> redIds = new ArrayList<>(16);
		int index = 0;

		boolean isCQConfig;
		try {
			// Asked once for the whole batch before the loop. Any exception, including a failed
			// cast, is logged and replaced by a localized retry message.
			isCQConfig = (Boolean) DispatchServiceHelper.invokeBizService("scm", "pur", "IBillGenericService", "isCQConfig", new Object[0]);
		} catch (Exception exception) {
			// 调用供应商协同提供的查看是否来源苍穹接口异常
			log.error("调用供应商协同提供的查看是否来源苍穹接口异常", exception);
			throw new KDBizException(
					ResManager.loadKDString("调用供应商协同提供的查看是否来源苍穹接口异常, 请稍后重试", "PurInbillUnAuditToPurInstockOp_0", "scmc-im-opplugin"));
		}

		for (; index < length; index++) {
			DynamicObject dyn = dataEntities[index];
			// 供应商为空跳过
			DynamicObject supplier = dyn.getDynamicObject("supplier");
			// Bills without a supplier are skipped, so their downstream bills are left in place.
			if (supplier == null) {
				continue;
			}
			DynamicObject invScheme = dyn.getDynamicObject("invscheme");
			// 是否红单
			String bizDirection = invScheme.getString("bizdirection");
			boolean isRedBill = REVERSE.equals(bizDirection);
			// 是否是协同供应商
			boolean isSuppColla = supplier.getBoolean("issuppcolla");
			// When isCQConfig is false no ids are collected, so no deletion call is made for any
			// bill.
			if (isSuppColla && isCQConfig) {
				if (isRedBill) {
					// 红单
					redIds.add((Long) dyn.getPkValue());
				} else {
					// 蓝单
					blueIds.add((Long) dyn.getPkValue());
				}
			}
		}

		// 蓝单集合不为空，查询生成的采购入库单，并调用供应商协同接口删除
		if (!blueIds.isEmpty()) {
			// Traces links downstream from the inbound bill entity for all blue bills in a single
			// call.
			List<BFRowLinkDownNode> loadLinkDownNodes = BFTrackerServiceHelper.loadLinkDownNodes("im_purinbill", blueIds.toArray(new Long[]{}), OperateOption.create());
			Set<Object> findTargetBillIds = getTargetBillIds(loadLinkDownNodes);

			// 调用删除采购入库单接口
			deleteTargetBill(findTargetBillIds, PUR_PURINSOTCK);
		}

		if (!redIds.isEmpty()) {
			List<BFRowLinkDownNode> loadReturnLinkDownNodes = BFTrackerServiceHelper.loadLinkDownNodes("im_purinbill", redIds.toArray(new Long[]{}), OperateOption.create());
			// 红单集合不为空，查询生成的采购退货单，并调用刪除接口
			Set<Object> findReturnTargetBills = getTargetBillIds(loadReturnLinkDownNodes);
			// 调用删除采购退货单接口
			deleteTargetBill(findReturnTargetBills, PUR_RETURN);
		}

	}

	/**
	 * 获取下游单据的ID
	 */
	private Set<Object> getTargetBillIds(List<BFRowLinkDownNode> loadLinkDownNodes) {
		// A set is used because several linked rows in one downstream bill yield the same bill id;
		// two entries linked to one target bill give a single id.
		Set<Object> findTargetBillIds = new HashSet<>();
		for (BFRowLinkDownNode node : loadLinkDownNodes) {
			Map<BFRowId, BFRowLinkDownNode> srowIdMap = node.getTNodes();
			for (BFRowLinkDownNode sNode : srowIdMap.values()) {
				Long targetBillId = sNode.getRowId().getBillId();
				findTargetBillIds.add(targetBillId);
			}
		}
		return findTargetBillIds;
	}

	/**
	 * 调用供应商协同接口反审核并删除下游单据
	 */
	private void deleteTargetBill(Set<Object> findTargetBillIds, String entityName) {
		// Skips the remote call when tracing found no downstream bills.
		if (findTargetBillIds == null || findTargetBillIds.isEmpty()) {
			return;
		}
		List list = new ArrayList<>(findTargetBillIds);
		Map param = new HashMap<>(2);
		param.put("ids", list);
		param.put("entityName", entityName);
		try {
			log.info("开始调用供应商协同提供的删除协同订单接口");
			Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("scm", "pur", "IBillGenericService", "unAuditAndDeleteBill",
					new Object[] { param });
			log.info("调用供应商协同提供的删除协同订单接口结果 --> " + result);
			// A false success throws here, but the catch below also catches that exception, so the
			// service's message reaches only the log and the user sees the generic retry text.
			boolean success = (boolean) result.get("success");
			if (!success) {
				String msg = (String) result.get("message");
				throw new KDBizException(
						String.format(ResManager.loadKDString("调用供应商协同提供的删除协同订单接口失败：", "PurInbillUnAuditToPurInstockOp_1", "scmc-im-opplugin"), msg));
			}
		} catch (Exception ex) {
			// 调用供应商协同提供的删除协同订单接口异常
			log.error("调用供应商协同提供的删除协同订单接口异常", ex);
			throw new KDBizException(
					ResManager.loadKDString("调用供应商协同提供的删除协同订单接口失败, 请稍后重试", "PurInbillUnAuditToPurInstockOp_2", "scmc-im-opplugin"));
		}

	}

}
