/*
 * Blocks reversal of outsourced inbound bill entries that still have non-reversed downstream
 * documents. All entry ids of all bills are collected and checked with two batch queries:
 * backflush picking bills whose entries point back through srcbillentryid, and outsourced process
 * reports whose summary rows reference the entry. Each bill row found in either result gets its
 * own error, and the whole check is skipped when the operation option carries a fromid variable.
 */
package kd.scmc.im.opplugin.mdc.ommanuinbill.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OmManuInChargeagainstValidator extends AbstractValidator {

	private static final Log logger = LogFactory.getLog(OmManuInChargeagainstValidator.class);

	@Override
	public void validate() {
		String operate = this.getOperateKey();
		if (this.getOption().containsVariable("fromid")) {
			return;
		}
		if ("chargeagainst".equals(operate)) {
			// The entry ids are collected across all bills so that each downstream query runs once
			// for the whole batch.
			Set<Long> pkValueSet = new HashSet<Long>(16);
			for (ExtendedDataEntity dataEntity : this.dataEntities) {
				DynamicObject obj = dataEntity.getDataEntity();
				DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("billentry");
				for (int i = 0; i < entryCol.size(); i++) {
					DynamicObject entryObj = entryCol.get(i);
					Long pkValue = (Long) entryObj.getPkValue();
					logger.info("chargeagainst:" + pkValue);
					pkValueSet.add(pkValue);
				}
			}

			Map<Long, Long> mapSrcId = new HashMap<Long, Long>(16);
			// 下游存在未冲销委外工序汇报单的本单分录id
			Map<Long, Long> billMapping = new HashMap<Long, Long>(16);

			// With no entries both maps stay empty, so no query runs and no error is added.
			if (!pkValueSet.isEmpty() && pkValueSet.size() > 0) {
				ArrayList<QFilter> qfilterList = new ArrayList<>(16);
				QFilter qfilter = new QFilter("billentry.srcbillentryid", "in", pkValueSet);
				// Only downstream picking bills not yet reversed block the reversal.
				QFilter qfilter2 = new QFilter("ischargeoffed", "=", false);
				qfilterList.add(qfilter);
				qfilterList.add(qfilter2);

				DataSet dataSet = QueryServiceHelper.queryDataSet("query-im_mdc_omoutbill", "im_mdc_omoutbill",
						"billentry.srcbillentryid", qfilterList.toArray(new QFilter[qfilterList.size()]), null);
				try {
					while (dataSet.hasNext()) {
						Row row = dataSet.next();
						// The map is used as a set: key and value are the same entry id, and only
						// containsKey is read.
						mapSrcId.put(row.getLong("billentry.srcbillentryid"), row.getLong("billentry.srcbillentryid"));
					}
				} finally {
					if (dataSet != null) {
						dataSet.close();
					}
				}

				// This filter gets the ids as strings, while the picking bill query uses the Long
				// set directly.
				HashSet<String> ids = new HashSet<>(16);
				pkValueSet.forEach(t -> {
					ids.add(String.valueOf(t));
				});
				QFilter omprocessFiliter = new QFilter("sumentry.manuinbillentryid", "in", ids);
				// A report blocks the reversal only when both its summary row and its header are
				// not reversed.
				omprocessFiliter.and(new QFilter("sumentry.ischargeoffed", "=", false));
				omprocessFiliter.and(new QFilter("ischargeoff", "=", false));
				DataSet dataSet1 = QueryServiceHelper.queryDataSet("query-om_processreport", "om_processreport",
						"sumentry.manuinbillentryid", omprocessFiliter.toArray(), null);
				try {
					while (dataSet1.hasNext()) {
						Row row = dataSet1.next();
						billMapping.put(row.getLong("sumentry.manuinbillentryid"),
								row.getLong("sumentry.manuinbillentryid"));

					}
				} finally {
					if (dataSet1 != null) {
						dataSet1.close();
					}
				}
			}
			logger.info("chargeagainst:" + mapSrcId);
			for (ExtendedDataEntity dataEntity : this.dataEntities) {
				DynamicObject obj = dataEntity.getDataEntity();
				DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("billentry");
				for (int i = 0; i < entryCol.size(); i++) {
					DynamicObject entryObj = entryCol.get(i);
					Long pkid = (Long) entryObj.getPkValue();
					logger.info("chargeagainst:" + pkid);
					// A row can receive both messages if it has open picking bills and open
					// process reports.
					if (mapSrcId.containsKey(pkid)) {

						this.addErrorMessage(dataEntity,
								String.format(
										ResManager.loadKDString("冲销失败，第%s行分录倒冲领料单未全部冲销。",
												"OmManuInChargeagainstValidator_0", "scmc-mm-mdc", new Object[0]),
										Integer.valueOf(i + 1)));
					}

					if (billMapping.containsKey(pkid)) {
						this.addErrorMessage(dataEntity, String.format(ResManager
								.loadKDString("冲销失败，第%s行分录下游存在未冲销的委外工序汇报单。", "OmManuInChargeagainstValidator_1",
										"scmc-mm-mdc", new Object[0]), Integer.valueOf(i + 1)));

					}
				}
			}

		}
	}

}
