/*
 * Stops a re-save when a serial-tracked row already has more serial numbers than its base
 * quantity. For each bill with an id it queries sbs_billsnrelation once and groups the serial
 * numbers by entry id. It then compares each billentry row whose material has enableserial set
 * against its baseqty.
 */
package kd.scmc.im.validator.tpl;

import java.math.BigDecimal;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 序列号保存校验：已保存过的单据再次保存时，启用序列号的物料分录上已录入的序列号（单据序列号关系 sbs_billsnrelation）
 * 不能多于分录的基本数量。
 */
public class SerialNumberSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			long billId = bill.getLong("id");
			// A bill never saved has no serial number relations yet.
			if (billId == 0L) {
				continue;
			}
			// One query per bill; a bill with no relations skips all its rows.
			Map<Long, Set<String>> entrySns = querySerialNumbers(billId);
			if (entrySns.isEmpty()) {
				continue;
			}
			DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
			for (int i = 0; i < entries.size(); i++) {
				DynamicObject entry = entries.get(i);
				DynamicObject material = entry.getDynamicObject("material");
				if (material == null || !material.getBoolean("enableserial")) {
					continue;
				}
				// Rows with no relation or no baseqty are not checked.
				Set<String> sns = entrySns.get(entry.getLong("id"));
				BigDecimal baseQty = entry.getBigDecimal("baseqty");
				// Distinct numbers are counted: three serials fail against baseqty 2 and also
				// against 2.5, while two against 2 pass.
				if (sns != null && baseQty != null && new BigDecimal(sns.size()).compareTo(baseQty) > 0) {
					// baseqty is shown without trailing zeros, e.g. 2.000 as 2.
					this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
							"分录第%1$s行已录入%2$s个序列号，多于基本数量%3$s，请先调整序列号。", "SerialNumberSaveValidator_0",
							"scmc-im-opplugin"), i + 1, sns.size(), baseQty.stripTrailingZeros().toPlainString()));
				}
			}
		}
	}

	/** Entry id to its serial numbers, for this bill of this entity. */
	private Map<Long, Set<String>> querySerialNumbers(long billId) {
		// Relations are matched by the validator's entity key as billtype plus the bill id.
		QFilter filter = new QFilter("billtype", "=", this.getEntityKey()).and("billid", "=", billId);
		Map<Long, Set<String>> entrySns = new HashMap<>(16);
		DataSet relations = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sbs_billsnrelation",
				"entryid,entryentity.snnumber snnumber", filter.toArray(), "");
		try {
			for (Row row : relations) {
				String sn = row.getString("snnumber");
				if (sn != null) {
					// Null numbers are dropped, and the set merges a number listed twice for one
					// entry.
					entrySns.computeIfAbsent(row.getLong("entryid"), k -> new HashSet<>()).add(sn);
				}
			}
		} finally {
			// Closed in finally so the DataSet is released even if reading a row throws.
			relations.close();
		}
		return entrySns;
	}
}
