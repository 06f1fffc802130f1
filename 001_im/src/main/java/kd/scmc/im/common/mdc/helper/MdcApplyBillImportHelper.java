/*
 * After an import, fills in the source order information on each request-bill entry that has an
 * order number but no order entry id. It loads the order by number within the filter the model
 * supplies, takes the first tree entry, loads the stock list for that entry, and passes it to the
 * shared setter. Model writes run in init mode, and the entry grid is refreshed once at the end.
 */
package kd.scmc.im.common.mdc.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.formplugin.mdc.mftreqbill.MdcApplyBillUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 领用/退料申请单引入：按引入的工单号补齐分录的引单信息（工单分录、组件清单、源头单据）。
 */
public class MdcApplyBillImportHelper {

	private MdcApplyBillImportHelper() {
	}

	public static void afterImportData(ImportDataEventArgs e, IDataModel model, IFormView view, AbstractFormPlugin plugin) {
		DynamicObjectCollection entries = model.getEntryEntity("billentry");
		// beginInit suppresses field-change events while many values are written; endInit in the
		// finally block restores them even if a load throws.
		model.beginInit();
		try {
			for (int i = 0; i < entries.size(); i++) {
				String orderno = entries.get(i).getString("orderno");
				// Rows with no order number, or rows already linked to an order entry, are left
				// untouched.
				if (StringUtils.isBlank(orderno) || entries.get(i).getLong("orderentryid") != 0L) {
					continue;
				}
				QFilter filter = new QFilter("billno", "=", orderno);
				filter.and(MdcApplyBillUtils.getOrderQFilter(model));
				DynamicObject order = BusinessDataServiceHelper.loadSingle(MdcApplyBillUtils.getEntityName(model, 0),
						"treeentryentity", new QFilter[] {filter});
				DynamicObject stock = null;
				// Only the first order entry is used. With no order or no entries, stock stays
				// null and setStockInfo receives null for that row.
				if (order != null && !order.getDynamicObjectCollection("treeentryentity").isEmpty()) {
					stock = BusinessDataServiceHelper.loadSingle(MdcApplyBillUtils.getEntityName(model, 1),
							"orderno,orderid,orderentryid,billno,billtype,tracknumber,bdproject", new QFilter[] {
									new QFilter("orderentryid", "=", order.getDynamicObjectCollection("treeentryentity").get(0).getPkValue())});
				}
				MdcApplyBillUtils.setStockInfo(stock, i, model);
			}
		} finally {
			model.endInit();
		}
		view.updateView("billentry");
	}
}
