package kd.scmc.im.errorcode;

import kd.bos.exception.ErrorCode;

/**
 * Error codes of the inventory bills. Each message is a format whose %s are filled by the caller
 * (see CommonUtils.getCodeErrorMessage).
 */
public class InvBillErrorCode {

	/**
	 * Every code gets this prefix: SELECT_SUPPLIER becomes im.invbill.SELECT_SUPPLIER.
	 */
	private static final String PREFIX = "im.invbill.";

	/**
	 * Each call makes a new ErrorCode. The getters are instance methods, so callers need an
	 * instance.
	 */
	private ErrorCode of(String code, String message) {
		return new ErrorCode(PREFIX + code, message);
	}

	/** No argument. */
	public ErrorCode getSELECT_SUPPLIER() {
		return of("SELECT_SUPPLIER", "请先选择供应商。");
	}

	/** No argument. */
	public ErrorCode getSELECT_PROVIDERSUPPLIER() {
		return of("SELECT_PROVIDERSUPPLIER", "请先选择供货供应商。");
	}

	/** No argument. */
	public ErrorCode getNO_BIZTIME() {
		return of("NO_BIZTIME", "请先录入业务日期。");
	}

	/** No argument. */
	public ErrorCode getERROR_UNITDISAMOUNT() {
		return of("ERROR_UNITDISAMOUNT", "单位折扣额不能小于0，也不能大于金额。");
	}

	/** Arguments: material names, in-org name. */
	public ErrorCode getERROR_INORG_NOT_MATERIALINFO() {
		// The two %s are filled in order, material names first. Swapping the arguments garbles the
		// message.
		return of("ERROR_INORG_NOT_MATERIALINFO", "物料%s在调入库存组织%s下没有物料库存信息。");
	}

	/** No argument. */
	public ErrorCode getCONFIRM_HEADWAREHOUSE() {
		return of("CONFIRM_HEADWAREHOUSE", "修改仓库将清空库管员和物料分录，是否继续？");
	}

	/** Arguments: org name, warehouse name. */
	public ErrorCode getERROR_WAREHOUSESET_NOTEXIT() {
		// Org name first, then warehouse name, in this order.
		return of("ERROR_WAREHOUSESET_NOTEXIT", "库存组织%s的仓库%s没有仓库设置。");
	}

	/** Arguments: org name, warehouse name. */
	public ErrorCode getERROR_WAREHOUSE_UNINIT() {
		return of("ERROR_WAREHOUSE_UNINIT", "库存组织%s的仓库%s未完成初始化。");
	}

	/** No argument. */
	public ErrorCode getERROR_MATERIAL_BASEUNIT() {
		return of("ERROR_MATERIAL_BASEUNIT", "物料的基本计量单位不存在。");
	}

	/** Argument: the row numbers. */
	public ErrorCode getERROR_TRANSINOUT_ORG() {
		// There is a single %s, so several row numbers must be joined into one string first.
		return of("ERROR_TRANSINOUT_ORG", "第%s行分录的调出库存组织与调入库存组织相同。");
	}

	/** Argument: the row numbers. */
	public ErrorCode getERROR_TRANSAPPLY_WAREHOUSE() {
		return of("ERROR_TRANSAPPLY_WAREHOUSE", "第%s行分录的调出仓库与调入仓库相同且调出货主与调入货主相同。");
	}

	/** Argument: the row numbers. */
	public ErrorCode getERROR_WAREHOUSESET_MATERIAL() {
		return of("ERROR_WAREHOUSESET_MATERIAL", "第%s行分录的物料不在仓库设置的物料范围内。");
	}
}
