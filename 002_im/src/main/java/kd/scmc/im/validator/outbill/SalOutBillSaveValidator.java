/*
 * Rejects saving a sales outbound bill when a row's base quantity exceeds what remains of the
 * qualified base quantity on the inspection-bill entry it was pushed from. checkNum asks a remote
 * service for the relation records that link this bill's entries to inspection entries, and groups
 * outbound entries by inspection entry. It then subtracts the base quantity already taken by saved
 * outbound entries of other bills. Finally, it lets this bill's rows use up the remainder in row
 * order. Each group's running remainder is kept in one map keyed by the list of outbound entry
 * ids.
 */
package kd.scmc.im.validator.outbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.CollectionUtils;

public class SalOutBillSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		// The trace span covers validation of all bills and is closed by try-with-resources even
		// if a check throws.
		try (TraceSpan span = Tracer.create("SalOutBillSaveValidator", "validate")) {
			for (ExtendedDataEntity dataEntity : this.dataEntities) {
				this.checkNum(dataEntity);
			}
		}
	}

	/**
	 * Returns the first group of outbound entry ids that contains the entry, or a one-element list
	 * holding just the entry. Both work as keys of the remainder map because lists compare by
	 * content, so singletonList(5L) equals a group [5].
	 */
	private static List<Long> findRelaIds(Map<Long, List<Long>> relaIdMap, long entryId) {
		for (List<Long> ids : relaIdMap.values()) {
			if (ids.contains(entryId)) {
				return ids;
			}
		}
		return Collections.singletonList(entryId);
	}

	/**
	 * 基本数量不能大于关联检验单的检验合格剩余可出库基本数量
	 */
	private void checkNum(ExtendedDataEntity dataEntity) {

		DynamicObject outObj = dataEntity.getDataEntity();
		DynamicObjectCollection entryList = outObj.getDynamicObjectCollection("billentry");
		if (CollectionUtils.isEmpty(entryList)) {
			return;
		}

		// Only the first row's link records are looked at; when that row has none, the whole bill
		// is skipped.
		DynamicObjectCollection linkColl = ((DynamicObject) entryList.get(0))
				.getDynamicObjectCollection("billentry_lk");
		if (CollectionUtils.isEmpty(linkColl)) {
			return;
		}

		List<Long> outEntryIdList = new ArrayList<>();
		entryList.forEach((entry1) -> {
			Long entryId1 = (Long) entry1.getPkValue();
			outEntryIdList.add(entryId1);
		});

		List<Map<String, Object>> relationBackMapList = (List) DispatchServiceHelper.invokeBizService("mpscmm", "msisv",
				"MsisvUnionPushRecordService", "queryAllRelationUnionPushRecord",
				new Object[] { "im_saloutbill", outEntryIdList, "im_invinspectbill" });

		if (CollectionUtils.isEmpty(relationBackMapList)) {
			return;
		}

		// Treated as a first push when the service returns one relation per entry of this bill;
		// then no earlier outbound quantity exists.
		boolean isFirstPush = entryList.size() == relationBackMapList.size();
		// Keys are lists of outbound entry ids, so a key list must not change after it is put
		// here. Every list in relaIdMap is complete before any of them is used as a key.
		Map<List<Long>, BigDecimal> salOutMap = new HashMap<>(entryList.size());
		if (isFirstPush) {
			entryList.forEach((entry1) -> {
				Long entryId1 = (Long) entry1.getPkValue();
				salOutMap.put(Collections.singletonList(entryId1), BigDecimal.ZERO);
			});
		}

		List<Long> inspectEntryIdList = new ArrayList<>(entryList.size());
		List<Long> outEntryIdForRelaList = new ArrayList<>(entryList.size());
		// 检验单分录ID -> 关联的销售出库分录ID
		Map<Long, List<Long>> relaIdMap = new HashMap<>(relationBackMapList.size());
		for (Map<String, Object> relationEntryMap : relationBackMapList) {
			Long inspectEntryId = (Long) relationEntryMap.get("relentryid");
			inspectEntryIdList.add(inspectEntryId);
			Long salOutEntryId = (Long) relationEntryMap.get("tgtentryid");
			List<Long> salOutEntryIdList = new ArrayList<>();
			if (relaIdMap.containsKey(inspectEntryId)) {
				salOutEntryIdList = relaIdMap.get(inspectEntryId);
			}
			salOutEntryIdList.add(salOutEntryId);
			// Outbound entries from other bills are collected only outside a first push, so their
			// saved base quantity can be queried.
			if (!isFirstPush && !outEntryIdList.contains(salOutEntryId)) {
				outEntryIdForRelaList.add(salOutEntryId);
			}
			relaIdMap.put(inspectEntryId, salOutEntryIdList);
		}

		QFilter inspectQ = new QFilter("billentry.id", "in", inspectEntryIdList);
		DynamicObjectCollection inspectEntryList = QueryServiceHelper.query("im_invinspectbill",
				"billentry.id,billentry.qualifiedbaseqty qualifiedbaseqty", new QFilter[] { inspectQ });
		if (!isFirstPush) {
			// 汇总其他已出库分录的基本数量
			QFilter salOutQ = new QFilter("billentry.id", "in", outEntryIdForRelaList);
			DynamicObjectCollection salOutDbEntryList = QueryServiceHelper.query("im_saloutbill",
					"billentry.id,billentry.baseqty baseqty", new QFilter[] { salOutQ });
			// Adds up the saved base quantity per group; for example, a group [X, Y] where X was
			// saved with 30 gets 30.
			for (Map.Entry<Long, List<Long>> relaIdEntry : relaIdMap.entrySet()) {
				List<Long> salOutEntryIdValueList = relaIdEntry.getValue();
				for (DynamicObject salOutDbEntry : salOutDbEntryList) {
					if (salOutEntryIdValueList.contains(salOutDbEntry.getLong("billentry.id"))) {
						BigDecimal baseQty = salOutDbEntry.getBigDecimal("baseqty");
						baseQty = baseQty
								.add(salOutMap.get(salOutEntryIdValueList) == null ? BigDecimal.ZERO
										: salOutMap.get(salOutEntryIdValueList));
						salOutMap.put(salOutEntryIdValueList, baseQty);
					}
				}
			}
		}

		// 剩余可出库数量 = 检验合格基本数量 - 已出库数量
		for (DynamicObject inspectEntry : inspectEntryList) {
			List<Long> salOutIdList = relaIdMap.get(inspectEntry.getLong("billentry.id"));
			BigDecimal salOutSumQty = salOutMap.get(salOutIdList);
			salOutSumQty = salOutSumQty == null ? BigDecimal.ZERO : salOutSumQty;
			BigDecimal qualifiedBaseQty = inspectEntry.getBigDecimal("qualifiedbaseqty");
			// Overwrites the map value with the qualified quantity minus the quantity already
			// used; with 100 qualified and 30 used, the remainder is 70.
			salOutMap.put(salOutIdList, qualifiedBaseQty.subtract(salOutSumQty));
		}

		for (int i = 0; i < entryList.size(); ++i) {
			DynamicObject entry = (DynamicObject) entryList.get(i);
			long entryId = entry.getLong("id");
			BigDecimal baseQty = entry.getBigDecimal("baseqty");
			if (!isFirstPush) {
				for (Map.Entry<List<Long>, BigDecimal> salOutListEntry : salOutMap.entrySet()) {
					List<Long> keyList = salOutListEntry.getKey();
					// A row is checked against the first group that contains it, and a row in no
					// group is not checked.
					if (keyList.contains(entryId)) {
						BigDecimal salOutSubQty = salOutListEntry.getValue();
						if (baseQty.compareTo(salOutSubQty) > 0) {
							String msg = ResManager.loadKDString(
									"物料明细第{0}行：检验合格剩余可出库基本数量{1}，基本数量不能大于检验合格剩余可出库基本数量。",
									"SalOutBillSaveValidator_0", "scmc-im-opplugin",
									new Object[] { i + 1, salOutSubQty });
							this.addErrorMessage(dataEntity, msg);
						} else {
							// A passing row lowers the remainder for later rows of the same group,
							// so 70 minus 50 leaves 20; a failing row leaves the remainder
							// unchanged.
							salOutListEntry.setValue(salOutSubQty.subtract(baseQty));
						}
						break;
					}
				}
			} else {
				// On a first push an inspection entry's group starts at its full qualified
				// quantity; each entry that passes takes its quantity off for the entries after it.
				List<Long> relaIds = findRelaIds(relaIdMap, entryId);
				// A row in no group falls back to its singleton key, which was prefilled with
				// zero.
				BigDecimal salOutSubQty = salOutMap.getOrDefault(relaIds, BigDecimal.ZERO);
				if (baseQty.compareTo(salOutSubQty) > 0) {
					String msg = ResManager.loadKDString(
							"物料明细第{0}行：检验合格剩余可出库基本数量{1}，基本数量不能大于检验合格剩余可出库基本数量。",
							"SalOutBillSaveValidator_0", "scmc-im-opplugin",
							new Object[] { i + 1, salOutSubQty });
					this.addErrorMessage(dataEntity, msg);
				} else {
					salOutMap.put(relaIds, salOutSubQty.subtract(baseQty));
				}
			}
		}
	}
}
