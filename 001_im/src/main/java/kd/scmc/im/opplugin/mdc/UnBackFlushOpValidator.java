/*
 * Runs the unbackflush step for stock bills as a validator. First it checks each selected bill and
 * groups the passing ones by the target bill entity that was generated from them. For each target
 * entity it then finds the generated target bills, unaudits them and deletes those that unaudited.
 * Failures from either step are mapped back to the source bill that produced them and reported on
 * it. Last, it updates the backflush status of every entry it collected, using a helper chosen by
 * entity.
 */
package kd.scmc.im.opplugin.mdc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scmc.im.common.mdc.utils.AutoBackFlushUtils;
import kd.scmc.im.common.mdc.utils.OMStockBackFlushUtils;
import kd.scmc.im.common.mdc.utils.StockBackFlushUtils;

/**
 * 反倒冲
 */
public class UnBackFlushOpValidator extends AbstractValidator {

	private static final String KEY_BILLENTRY = "billentry";

	@Override
	public void validate() {

		// 反倒冲
		String operationKey = this.getOption().getVariableValue("opKey");
		// The whole body runs only when the option variable opKey is "unbackflush"; for any other
		// key the validator adds nothing.
		if ("unbackflush".equals(operationKey)) {

			// Each bill's own target: the source bill ids are grouped by the target bill entity.
			Map<String, Set<Long>> targetSrcbillIds = new HashMap<String, Set<Long>>(2);
			List<Object> entryIdList = new ArrayList<Object>(16);
			for (int i = 0; i < this.dataEntities.length; i++) {
				DynamicObject obj = this.dataEntities[i].getDataEntity();
				// The target name is read from the option on each pass. For im_mdc_omcmplinbill
				// bills whose invscheme direction is "1" it is swapped to im_mdc_omreturnbill, so
				// one batch can fill two target groups.
				String targetname = this.getOption().getVariableValue("targetname");
				if ("im_mdc_omcmplinbill".equals(this.entityKey)) {
					// 业务方向为"1"时，目标单据改为 im_mdc_omreturnbill
					if ("1".equals(StockBackFlushUtils.getBizDirection(obj.getDynamicObject("invscheme")))) {
						targetname = "im_mdc_omreturnbill";
					}
				}

				boolean isOminbill = false;
				if ("im_mdc_ominbill".equals(this.getEntityKey())) {
					// 业务方向为"1"时不允许反倒冲
					if ("1".equals(StockBackFlushUtils.getBizDirection(obj.getDynamicObject("invscheme")))) {
						isOminbill = true;
					}
				}

				if (isOminbill) {
					// 库存事务业务方向为反向,不允许反倒冲。
					this.addErrorMessage(this.dataEntities[i], ResManager.loadKDString("库存事务业务方向为反向,不允许反倒冲。",
							"UnBackFlushOpValidator_3", "scmc-mm-mdc"));
					// Skipping here keeps the bill out of every target group and out of
					// entryIdList, so its entry status is not updated later.
					continue;
				}

				// 提示信息
				if (this.checkBill(this.dataEntities[i])) {
					// A bill joins a group only when checkBill passes. The pk is cast to Long, so
					// source bills need Long keys. Example: bill 10 targeting X and bill 11
					// swapped to im_mdc_omreturnbill give {X:{10}, im_mdc_omreturnbill:{11}}.
					targetSrcbillIds.computeIfAbsent(targetname, k -> new HashSet<Long>(16)).add((Long) obj.getPkValue());

					// 收集分录ID
					DynamicObjectCollection entryCol = obj.getDynamicObjectCollection(KEY_BILLENTRY);
					for (DynamicObject entry : entryCol) {
						entryIdList.add(entry.getPkValue());
					}
				}

			}

			// If no bill passed, this return also skips the status update at the end.
			if (targetSrcbillIds.isEmpty()) {
				return;
			}

			for (Map.Entry<String, Set<Long>> target : targetSrcbillIds.entrySet()) {
				String targetname = target.getKey();
				// The query returns one row per matching target entry, so a target id can repeat.
				// The Set removes duplicates, and proInMap keeps the last srcbillid seen for that
				// target.
				QFilter qfilter = new QFilter("billentry.srcbillid", "in", target.getValue());
				DynamicObjectCollection query = QueryServiceHelper.query(targetname,
						"id,billentry.srcbillid", new QFilter[] { qfilter });

				Set<Long> unBackFlushidSet = new HashSet<Long>(16);
				Map<Long, Long> proInMap = new HashMap<Long, Long>(16);
				Map<Long, String> proInErrorMap = new HashMap<Long, String>(16);
				for (DynamicObject proorder : query) {
					Long proId = proorder.getLong("id");
					Long inId = proorder.getLong("billentry.srcbillid");
					unBackFlushidSet.add(proId);
					proInMap.put(proId, inId);
				}
				if (!unBackFlushidSet.isEmpty()) {
					// The same option is used for both calls. Unaudit comes first, and only the
					// ids it reports as successful are passed to delete.
					OperateOption option = StockBackFlushUtils.getOperateOption();
					OperationResult unAuditResult = OperationServiceHelper.executeOperate("unaudit",
							targetname, unBackFlushidSet.toArray(), option);
					if (unAuditResult != null) {
						// 失败的信息
						String errDetail = StockBackFlushUtils.getErrDetail(unAuditResult);
						List<IOperateInfo> errorInfos = unAuditResult.getAllErrorOrValidateInfo();
						// 反审核成功的单据id
						List<Object> successPkIds = unAuditResult.getSuccessPkIds();
						// When some unaudits fail, each failed target first gets the combined
						// errDetail under its source bill. Then each per-item error overwrites
						// that entry with "title,message".
						if (successPkIds.size() < unBackFlushidSet.size()) {
							for (Long unBackFlushid : unBackFlushidSet) {
								if (!successPkIds.contains(unBackFlushid)) {
									proInErrorMap.put(proInMap.get(unBackFlushid), errDetail);
								}
							}
							for (IOperateInfo errorInfo : errorInfos) {
								Long pkValue = errorInfo.getPkValue() == null ? 0
										: Long.parseLong(errorInfo.getPkValue().toString());
								String error = errorInfo.getTitle() + "," + errorInfo.getMessage();
								proInErrorMap.put(proInMap.get(pkValue), error);
							}
						}
						if (!successPkIds.isEmpty()) {
							// Delete errors are mapped the same way and overwrite any earlier
							// message for the same source bill.
							OperationResult delResult = OperationServiceHelper.executeOperate("delete",
									targetname, successPkIds.toArray(), option);
							List<IOperateInfo> delErrorInfos = delResult.getAllErrorOrValidateInfo();
							for (IOperateInfo errorInfo : delErrorInfos) {
								Long pkValue = errorInfo.getPkValue() == null ? 0
										: Long.parseLong(errorInfo.getPkValue().toString());
								String error = errorInfo.getTitle() + "," + errorInfo.getMessage();
								proInErrorMap.put(proInMap.get(pkValue), error);
							}
						}
					}
					// This runs once per target entity, so a source bill is checked against each
					// target's error map in turn.
					for (int i = 0; i < this.dataEntities.length; i++) {
						DynamicObject obj = this.dataEntities[i].getDataEntity();
						if (proInErrorMap.get(obj.getPkValue()) != null)
							this.addErrorMessage(this.dataEntities[i], proInErrorMap.get(obj.getPkValue()));
					}
				}
			}

			// 更新实体对应的反倒冲状态
			String entityName = this.entityKey;
			// entryIdList holds the entries of every bill that passed checkBill, whatever the
			// later unaudit and delete results were.
			if (StringUtils.equals("im_mdc_omcmplinbill", entityName)) {
				OMStockBackFlushUtils.updateBFStatusByEntryId(entryIdList, entityName);
			} else {
				AutoBackFlushUtils.updateBFStatusByEntryId(entryIdList, entityName);
			}
		}
	}

	/**
	 * 检查单据明细行的反倒冲状态，任一行为D时不可反倒冲，并返回是否可以反倒冲
	 */
	private boolean checkBill(ExtendedDataEntity extendedDataEntity) {
		// The loop does not stop at the first "D". The result is false if any entry has "D" and
		// true otherwise, including a bill with no entries. Both branches record a message on the
		// bill through addErrorMessage.
		DynamicObject obj = extendedDataEntity.getDataEntity();
		DynamicObjectCollection entryCol = obj.getDynamicObjectCollection(KEY_BILLENTRY);
		boolean isNeedUnbackflush = true;
		for (int i = 0; i < entryCol.size(); i++) {
			DynamicObject entryObj = (DynamicObject) entryCol.get(i);
			// 反倒冲状态
			if ("D".equals(entryObj.get("backflushstatus").toString()))
				isNeedUnbackflush = false;
		}

		// 提示
		if (!isNeedUnbackflush) {
			this.addErrorMessage(extendedDataEntity,
					String.format(ResManager.loadKDString("没有需要反倒冲的数据。", "UnBackFlushOpValidator_2", "scmc-mm-mdc")));
		} else {
			this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("反倒冲成功。", "UnBackFlushOpValidator_4", "scmc-mm-mdc"));
		}
		return isNeedUnbackflush;
	}

}
