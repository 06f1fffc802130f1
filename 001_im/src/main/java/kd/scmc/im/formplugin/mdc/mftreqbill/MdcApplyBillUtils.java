/*
 * Static helpers for material requisition and return application forms, each working on the
 * caller's data model. They name the order or component-list entity the bill refers to and filter
 * the orders that can be selected. They also copy a chosen component list's order, source and
 * main-bill references onto one entry row, guard against a missing application org, and look up
 * owner orgs and warehouses for an inventory org.
 */
package kd.scmc.im.formplugin.mdc.mftreqbill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.im.business.helper.WarehouseHelper;

/**
 * 领用/退料申请单：引用的工单与组件清单、引单信息、供应方与仓库。
 */
public class MdcApplyBillUtils {

	private MdcApplyBillUtils() {
	}

	/**
	 * 申请单引用的工单（index 0）或组件清单（index 1）：委外申请单为委外工单/委外组件清单；单据类型为维修的为维修工单/
	 * 维修组件清单；其它为生产工单/生产组件清单。
	 */
	public static String getEntityName(IDataModel model, int index) {
		String entity = model.getDataEntityType().getName();
		DynamicObject billtype = (DynamicObject) model.getValue("billtype");
		String kind = "pom_mft";
		// The outsourcing entity prefix wins over the bill type. Example: a non-outsourcing bill
		// whose billtype number contains MRO in any case gives pom_mrostock for index 1; an empty
		// billtype gives pom_mftorder or pom_mftstock. Any index other than 0 selects stock.
		if (entity.startsWith("im_mdc_om")) {
			kind = "om_mft";
		} else if (billtype != null && billtype.getString("number").toLowerCase().contains("mro")) {
			kind = "pom_mro";
		}
		return kind + (index == 0 ? "order" : "stock");
	}

	/** 可引用的工单：申请组织下已审核的工单。 */
	public static QFilter getOrderQFilter(IDataModel model) {
		DynamicObject org = (DynamicObject) model.getValue("org");
		// With no org, the filter compares against 0L instead of a null key.
		QFilter filter = new QFilter("org", "=", org == null ? 0L : org.getPkValue());
		filter.and(new QFilter("billstatus", "=", "C"));
		return filter;
	}

	/**
	 * 把组件清单（引单）信息写到第 index 行：工单、工单分录、源头与主单据；stockdym 为空时清空这些字段。
	 */
	public static void setStockInfo(DynamicObject stockdym, int index, IDataModel model) {
		if (stockdym == null) {
			for (String field : new String[] {"orderno", "orderid", "orderentryid", "orderentryseq", "srcbillnumber",
					"mainbillnumber", "mainbillid", "mainbillentity", "srcbilltype", "srcbillid", "tracknumber", "project"}) {
				// orderno is left as is on clear, and the set branch below does not write it
				// either.
				if (!"orderno".equals(field)) {
					model.setValue(field, null, index);
				}
			}
			return;
		}
		DynamicObject orderEntry = stockdym.getDynamicObject("orderentryid");
		model.setValue("orderid", stockdym.get("orderid"), index);
		model.setValue("orderentryid", orderEntry == null ? null : orderEntry.getPkValue(), index);
		model.setValue("orderentryseq", orderEntry == null ? null : orderEntry.get("entryseq"), index);
		// The component list is both source and main bill, so its number and id go into both pairs
		// of fields.
		model.setValue("srcbillnumber", stockdym.get("billno"), index);
		model.setValue("mainbillnumber", stockdym.get("billno"), index);
		model.setValue("mainbillid", stockdym.getPkValue(), index);
		model.setValue("mainbillentity", stockdym.getDataEntityType().getName(), index);
		model.setValue("srcbilltype", stockdym.get("billtype"), index);
		model.setValue("srcbillid", stockdym.getPkValue(), index);
		model.setValue("tracknumber", stockdym.get("tracknumber"), index);
		model.setValue("project", stockdym.get("bdproject"), index);
	}

	/** 申请组织为空时提示，返回 true。 */
	public static boolean valOrgIsNull(IDataModel model, IFormView view) {
		if (model.getValue("org") == null) {
			view.showTipNotification(ResManager.loadKDString("请先选择申请组织。", "MdcApplyBillUtils_0", "scmc-mm-mdc"));
			return true;
		}
		return false;
	}

	/** 库存组织委托的核算组织（货主）。 */
	public static List<Object> getOwners(Long orgId) {
		return new ArrayList<>(OrgUnitServiceHelper.getAllToOrg("05", "10", orgId));
	}

	/** 库存组织下已启用（startstatus B）的仓库。 */
	public static Long[] getAllFinishInitWarehouseIDs(long orgId) {
		return WarehouseHelper.getAllWarehouseIDs(orgId);
	}
}
