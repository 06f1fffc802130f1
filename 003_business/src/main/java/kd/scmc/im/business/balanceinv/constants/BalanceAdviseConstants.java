package kd.scmc.im.business.balanceinv.constants;

/**
 * 库存平衡建议单 常量类
 *
 */
public class BalanceAdviseConstants {

	/**
	 * 主键
	 */
	public static final String ID = "id";
	/**
	 * demandbillentryid 需求单分录ID
	 */
	public static final String DEMAND_BILL_ENTRY_ID = "demandbillentryid";
	/**
	 * entryentity 分录
	 */
	public static final String ENTRY_ENTITY = "entryentity";
	/**
	 * A 采购建议
	 */
	public static final String PURCHASE_ADVISE = "A";
	/**
	 * B 领料建议
	 */
	public static final String MATERIAL_REQ_ADVISE = "B";
	/**
	 * C VMI领料
	 */
	public static final String VMI_MAT_REQ = "C";
	/**
	 * D VMI调拨
	 */
	public static final String VMI_TRANSFER = "D";

	/**
	 * E 调拨建议单
	 */
	public static final String TRANSFER_ADVISE = "E";
	
	/**
	 * F 集中采购建议
	 */
	public static final String CENTER_PUR_ADVISE = "F";
	
	/**
	 * 库存平衡建议单 实体
	 */
	public static final String ENTITY_NUMBER = "im_balanceinv_advice";
	
	/**
	 * audit 审核
	 */
	public static final String AUDIT = "audit";
	/**
	 * submit 提交
	 */
	public static final String SUBMIT = "submit";

	/**
	 * adviseqty 建议数量
	 */
	public static final String ADVISE_QTY = "adviseqty";
	/**
	 * baseqty 基本单位数量
	 */
	public static final String BASE_QTY = "baseqty";
	
	/**
	 * calculatenum 计算编号
	 */
	public static final String CALCULATE_NUM = "calculatenum";
	
	
	/**
	 * 调节方案  balanceinvscheme
	 */
	public static final String BALANCE_INV_SCHEME = "balanceinvscheme";
	
	
	/**
	 * 供给组织  supplyorg
	 */
	public static final String SUPPLY_ORG = "supplyorg";
	
	/**
	 * 需求组织  demandorg
	 */
	public static final String DEMAND_ORG = "demandorg";
	
	/**
	 * 供给库存组织  supplyinvorg
	 */
	public static final String SUPPLY_INV_ORG = "supplyinvorg";
	
	
	/**
	 * 需求库存组织  invorg
	 */
	public static final String DEMAND_INV_ORG = "invorg";
	
	/**
	 * 建议类型  advicetype
	 */
	public static final String ADVICE_TYPE = "advicetype";
	/**
	 * 平衡组织 org
	 */
	public static final String BALANCE_ORG = "org";
	/**
	 * 需求类型 demandkind
	 */
	public static final String DEMAND_KIND = "demandkind";
	/**
	 * 业务类型 biztype
	 */
	public static final String BIZ_TYPE = "biztype";
	/**
	 * 需求单ID demandbillid
	 */
	public static final String DEMAND_BILL_ID = "demandbillid";
	
	
	/**
	 *  delete 删除事件
	 */
	public static final String DELETE_OPERATE="delete";
	
	
	/**
	 *  billstatus 单据状态
	 */
	public static final String BILLSTATUS="billstatus";
	
	
	/**
	 *  billstatus 单据状态 A=暂存
	 */
	public static final String BILLSTATUS_SAVE="A";
	
	
	/**
	 * storestate 库存状态
	 */
	public static final String STORE_STATE="storestate";
	
	/**
	 * supplier 供应商
	 */
	public static final String SUPPLIER="supplier";
	
	
	/**
	 * remaininbaseqty 待入库基本单位数量
	 */
	public static final String REMAIN_IN_BASE_QTY="remaininbaseqty";
	
	/**
	 * material 物料
	 */
	public static final String MATERIAL="material";
	
	/**
	 * baseunit 基本单位
	 */
	public static final String BASE_UNIT="baseunit";
	
	/**
	 * planfinishdate 完成时间
	 */
	public static final String PLAN_FINISH_DATE="planfinishdate";
	
	/**
	 * planstartdate 开始时间
	 */
	public static final String PLAN_START_DATE="planstartdate";
	
	/**
	 * supplywarehouse 供给仓库
	 */
	public static final String SUPPLY_WAREHOUSE="supplywarehouse";
	
	/**
	 * billno 单据编号
	 */
	public static final String BILL_NO="billno";
	
	/**
	 * supplylocation 供给库位
	 */
	public static final String SUPPLY_LOCATION="supplylocation";
	/**
	 * supplystoretype 供给库存类型
	 */
	public static final String SUPPLY_STORE_TYPE="supplystoretype";
	
	/**
	 * supplystorestate 供给库存状态
	 */
	public static final String SUPPLY_STORE_STATE="supplystorestate";
	
	/**
	 * ownertype 供给货主类型
	 */
	public static final String SUPPLY_OWNER_TYPE="ownertype";
	
	/**
	 * owner 供给货主
	 */
	public static final String SUPPLY_OWNER="owner";
	
	/**
	 * purorg 采购组织
	 */
	public static final String PUR_ORG="purorg";
	
	/**
	 * joininbaseqty 在途基本单位数量
	 */
	public static final String JOIN_IN_BASE_QTY="joininbaseqty";
	
	/**
	 * demandbill 需求单据
	 */
	public static final String DEMAND_BILL="demandbill";
	
	/**
	 * applybilltype 下游单据类型
	 */
	public static final String APPLY_BILL_TYPE="applybilltype";
	
	/**
	 * isclosed 是否结案
	 */
	public static final String IS_CLOSED="isclosed";
	
	/**
	 * iscancel 是否作废
	 */
	public static final String IS_CANCEL="iscancel";
	
	/**
	 *创建人
	 */
	public static final String CREATOR="creator";
	
}
