/*
 * Builds show parameters that open in a new main tab: a filtered list of a bill entity, a single
 * bill in view mode, or the production backflush platform in edit mode with bill numbers and the
 * production org passed as custom parameters. The caller shows the returned parameter; nothing is
 * opened here.
 */
package kd.scmc.im.common.mdc.utils;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 生产单据联查：打开单据、按条件打开单据列表、打开生产倒冲平台。
 */
public class ManuFactureTraceUtils {

	/** 生产倒冲平台 */
	private static final String BACKFLUSH_FORM = "im_mdc_mftbackflushform";

	/**
	 * 按过滤条件打开单据列表（新页签）。
	 */
	public static ListShowParameter createShowParam(String entity, List<QFilter> filters) {
		ListShowParameter showParameter = new ListShowParameter();
		// The generic list form hosts the bill entity set through setBillFormId, and the given
		// filters become its initial list filter.
		showParameter.setFormId("bos_list");
		showParameter.setBillFormId(entity);
		showParameter.getListFilterParameter().setQFilters(filters);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		return showParameter;
	}

	/**
	 * 查看一张单据（新页签）。
	 */
	public static BillShowParameter createBillShowParam(String entity, Object pkId) {
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId(entity);
		showParameter.setPkId(pkId);
		showParameter.setStatus(OperationStatus.VIEW);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		return showParameter;
	}

	/**
	 * 打开生产倒冲平台，带入来源单据编号与生产组织，由平台直接查询。
	 */
	public static BillShowParameter createAddNewBillShowParam(List<String> billnos, Object productionOrg) {
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId(BACKFLUSH_FORM);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setStatus(OperationStatus.EDIT);
		// These custom parameter keys must match the ones the platform form reads when it opens.
		showParameter.setCustomParam("bfBillnosList", billnos);
		showParameter.setCustomParam("productionOrg", productionOrg);
		return showParameter;
	}
}
