/*
 * Extends InvBillConst with the keys of an inspection bill: the inventory scheme, the
 * inspection-release form and its barcode key, the pending adjust-bill and customer-return keys,
 * and two push-message table names. It also holds fixed business-type and inventory-scheme codes,
 * three of them grouped in public mutable HashSets whose contents any caller can change.
 */
package kd.scmc.im.consts;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class InvInspectBillConst extends InvBillConst {

	public static final String INVSCHEME = "invscheme";// 库存策略
	// 检验放行表单
	public static final String BAR_INSPECTIONRELEASE = "bar_inspectionrelease";// 质量检验表单条码标识
	public static final String INSPECTIONRELEASE = "inspectionrelease";// 检验表单类型

    public static final String WAITAUDITADJUSTBILL = "waitauditadjustbill";
    // 客户退货
	public static final String CUSTOMER_RETURN = "customer_return";
	
	//查询表名
    public static final String IM_UNION_PUSH_MSG = "im_union_push_msg";

	//查询表名
    public static final String IM_UNION_PUSH_TARGET = "im_union_push_target";

	// 业务类型=销售(210)、委外核价确认(230)、委外核价退回(240)
	public static final Set<String> BIZ_TYPE_MAT_SALE_SET = new HashSet<>(
			Arrays.asList("210", "230", "240"));

	// 业务类型=销售退货（2101）、委外核价退回（2401）
	public static final Set<String> BIZ_TYPE_MAT_SALE_RETURN_SET = new HashSet<>(Arrays.asList("2101", "2401"));

	// 业务类型=采购(110)、分包(115)、委外核价(130)、WX110(服务采购)、退货采购单（4011）
	public static final Set<String> BIZ_TYPE_MAT_PUR_SET = new HashSet<>(
			Arrays.asList("110", "115", "130", "WX110", "4011"));

	// 业务类型=质量检验业务类型
	public static final String BIZ_TYPE_INV_INSP_CODE = "430";
	
	// 业务类型=销售业务类型
	public static final String BIZ_TYPE_INV_MAT_SALE_CODE = "210";

	// 库存策略=质量检验库存策略
	public static final String INV_SCHEME_INV_INSP_CODE = "450";

}
