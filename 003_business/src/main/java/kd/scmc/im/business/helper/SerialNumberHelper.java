/*
 * Copies serial numbers from bill entries into bill-serial relation records and saves them all in
 * one batch. For each entry with at least one serial number, it loads the relation that matches
 * bill type, bill id and entry id, or creates a new one. It then replaces that relation's rows
 * with the entry's current numbers and collects it. Entries with no serial numbers are skipped, so
 * any relation they already have is left as it was.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 单据序列号
 */
public class SerialNumberHelper {

	private static final String SN_RELATION = "sbs_billsnrelation";

	/**
	 * 把单据分录上的序列号（分录的 snentity.serialnumber）写到单据序列号关系 sbs_billsnrelation
	 * （billtype、billid、entryid，分录 entryentity.snnumber），每条分录一条关系，已有的按分录现有序列号重写
	 */
	public static void copySerialnumToRel(DynamicObject[] bills, String entryKey) {
		List<DynamicObject> relations = new ArrayList<>(16);
		for (DynamicObject bill : bills) {
			String billType = bill.getDataEntityType().getName();
			for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
				List<String> snNumbers = getSnNumbers(entry);
				if (snNumbers.isEmpty()) {
					continue;
				}
				QFilter filter = new QFilter("billtype", "=", billType).and("billid", "=", bill.getPkValue())
						.and("entryid", "=", entry.getPkValue());
				DynamicObject relation = BusinessDataServiceHelper.loadSingle(SN_RELATION,
						"billtype,billid,entryid,entryentity.snnumber", filter.toArray());
				if (relation == null) {
					relation = BusinessDataServiceHelper.newDynamicObject(SN_RELATION);
					relation.set("billtype", billType);
					relation.set("billid", bill.getPkValue());
					relation.set("entryid", entry.getPkValue());
				}
				DynamicObjectCollection rows = relation.getDynamicObjectCollection("entryentity");
				// Clearing before adding makes each save a rewrite, not an append, so running this
				// twice on the same bill does not double the rows.
				rows.clear();
				for (String snNumber : snNumbers) {
					rows.addNew().set("snnumber", snNumber);
				}
				relations.add(relation);
			}
		}
		// The save runs only when at least one relation was collected, and relations from every
		// bill go into a single call.
		if (!relations.isEmpty()) {
			SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
		}
	}

	private static List<String> getSnNumbers(DynamicObject entry) {
		List<String> snNumbers = new ArrayList<>(16);
		for (DynamicObject sn : entry.getDynamicObjectCollection("snentity")) {
			Object serial = sn.get("serialnumber");
			// The serial field may hold a loaded base-data object, whose number is read, or a
			// plain value, which is used as text. Null and empty numbers are dropped.
			String number = serial instanceof DynamicObject ? ((DynamicObject) serial).getString("number")
					: (serial == null ? null : serial.toString());
			if (number != null && !number.isEmpty()) {
				snNumbers.add(number);
			}
		}
		return snNumbers;
	}
}
