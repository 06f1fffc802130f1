package kd.scmc.im.business.balanceinv.constants;

/**
 * 匹配明细信息
 *
 */
public class MatchResultConstants {

	/**
	 * 匹配结果表
	 */
	public static final String ENTITY_NUMBER = "im_balanceinv_matchdetail";

	/**
	 * entryentity 分录
	 */
	public static final String ENTITY_ENTITY = "entryentity";

	/**
	 * number 编号
	 */
	public static final String NUMBER = "number";

	/**
	 * scheme 方案
	 */
	public static final String SCHEME_ID = "scheme";

	/**
	 * calculatenum 计算编号
	 */
	public static final String CALCULATE_NUM = "calculatenum";

	/**
	 * createtime 创建时间
	 */
	public static final String CREATE_TIME = "createtime";

	/**
	 * invorg 需求库存组织
	 */
	public static final String BALANCE_ORG = "invorg";

	/**
	 * materiel 物料
	 */
	public static final String MATERIAL = "materiel";

	/**
	 * auxpty 辅助属性
	 */
	public static final String ASSIST_PROP = "auxpty";

	/**
	 * demandorg 需求组织
	 */
	public static final String DEMAND_ORG = "demandorg";

	/**
	 * previousbaseqty 原需求基本单位数量
	 */
	public static final String ORIGIN_DEMAND_BASE_QTY = "previousbaseqty";

	/**
	 * demandbaseqty 当前需求基本单位数量
	 */
	public static final String CUR_DEMAND_BASE_QTY = "demandbaseqty";

	/**
	 * matchbaseqty 匹配基本单位数量
	 */
	public static final String MATCH_BASE_QTY = "matchbaseqty";

	/**
	 * srcsupplybaseqty 原供给基本单位数量
	 */
	public static final String ORIGIN_SUPPLY_BASE_QTY = "srcsupplybaseqty";

	/**
	 * demandbilltype 需求单据类型
	 */
	public static final String DEMAND_BILL_TYPE = "demandbilltype";

	/**
	 * demandbillno 需求单据编号
	 */
	public static final String DEMAND_BILL_NUM = "demandbillno";

	/**
	 * demanddate 需求日期
	 */
	public static final String DEMAND_DATE = "demanddate";

	/**
	 * level 需求顺序字段
	 */
	public static final String DEMAND_ORDER = "level";

	/**
	 * demandbillid 需求单据ID
	 */
	public static final String DEMAND_BILL_ID = "demandbillid";

	/**
	 * demandentryid 需求分录ID
	 */
	public static final String DEMAND_ENTRY_ID = "demandentryid";

	/**
	 * demandbillseq 需求单分录行号
	 */
	public static final String DEMAND_ENTRY_SEQ = "demandbillseq";

	/**
	 * supplyorg 供给组织
	 */
	public static final String SUPPLY_ORG = "supplyorg";

	/**
	 * invstocktype 存货类型
	 * 	A 库存供给
	 * 	B 调拨供给
	 * 	C VMI领料
	 * 	D VMI调拨
	 */
	public static final String INV_STOCK_TYPE = "invstocktype";

	/**
	 * supplybilltype 供给单据类型
	 */
	public static final String SUPPLY_BILL_TYPE = "supplybilltype";

	/**
	 * supplybilldate 供给单据日期
	 */
	public static final String SUPPLY_BILL_DATE = "supplybilldate";

	/**
	 * supplybillno 供给单据编号
	 */
	public static final String SUPPLY_BILL_NUM = "supplybillno";

	/**
	 * supplybillid 供给单据ID
	 */
	public static final String SUPPLY_BILL_ID = "supplybillid";

	/**
	 * supplybillentryid 供给单分录ID
	 */
	public static final String SUPPLY_ENTRY_ID = "supplybillentryid";

	/**
	 * supplybillseq 供给单分录行号
	 */
	public static final String SUPPLY_ENTRY_SEQ = "supplybillseq";

	/**
	 * supplytype 供给类型
	 */
	public static final String SUPPLY_TYPE = "supplytype";

	/**
	 * supplytypelevel 供给类型顺序
	 */
	public static final String SUPPLY_TYPE_ORDER = "supplytypelevel";

	/**
	 * supplymateriel 供给物料
	 */
	public static final String SUPPLY_MATERIAL = "supplymateriel";

	/**
	 * supplywarehouse 供给仓库
	 */
	public static final String SUPPLY_WAREHOUSE = "supplywarehouse";

	/**
	 * supplylocation 供给库位
	 */
	public static final String SUPPLY_LOCATION = "supplylocation";

	/**
	 * supplydetaillevel 供给摆放顺序
	 */
	public static final String SUPPLY_DETAIL_ORDER = "supplydetaillevel";

	/**
	 * demandowner 需求货主
	 */
	public static final String DEMAND_OWNER = "demandowner";

	/**
	 * demandownertype 需求货主类型
	 */
	public static final String DEMAND_OWNER_TYPE = "demandownertype";

	/**
	 * supplyowner 供给货主
	 */
	public static final String SUPPLY_OWNER = "supplyowner";

	/**
	 * supplyownertype 供给货主类型
	 */
	public static final String SUPPLY_OWNER_TYPE = "supplyownertype";

	/**
	 * supplyauxpty 供给辅助属性
	 */
	public static final String SUPPLY_ASSIST_PROP = "supplyauxpty";

	/**
	 * A 库存供给
	 */
	public static final String INVENTORY_SUPPLY = "A";

	/**
	 * B 调拨供给
	 */
	public static final String TRANSFER_SUPPLY = "B";

	/**
	 * C VMI领料
	 */
	public static final String VMI_REQ = "C";

	/**
	 * D VMI调拨
	 */
	public static final String VMI_TRANSFER = "D";

	/**
	 * 额外信息
	 */
	public static final String ERROR_INFO = "extrainfo";
	/**
	 * Companion key to ERROR_INFO. The entity key is "extrainfo", not "errorinfo", so the constant
	 * name does not match the stored field name.
	 */
	public static final String ERROR_INFO_TAG = "extrainfo_tag";

	/**
	 * 业务类型
	 */
	public static final String BIZ_TYPE = "biztype";
	/**
	 * 需求种类
	 */
	public static final String DEMAND_KIND = "demandkind";
	/**
	 * 关联建议
	 */
	public static final String INV_ADVICE = "invadvice";
	/**
	 * 关联建议行号
	 */
	public static final String INV_ADVICE_SEQ = "invadviceseq";


	/**
	 * 基本单位
	 */
	public static final String BASE_UNIT = "baseunit";

	/**
	 * 供给单位
	 */
	public static final String SUPPLY_UNIT = "supplyunit";

	/**
	 * 匹配数量
	 */
	public static final String MATCH_QTY = "matchqty";

	/**
	 * 辅助单位
	 */
	public static final String SUPPLYUNIT2ND = "supplyunit2nd";

	/**
	 * 辅助数量
	 */
	public static final String MATCHQTY2ND = "matchqty2nd";

	/**
	 * 供给库存组织
	 */
	public static final String SUPPLY_INV_ORG = "supplyinvorg";
	
	/**
	 * 库存状态
	 */
	public static final String STORE_STATE = "invstatus";
	
	/**
	 * 供给仓库库存类型
	 */
	public static final String SUPPLY_STORE_TYPE = "supplystoretype";
	
	/**
	 * 匹配错误信息
	 */
	public static final String ERROR_MSG = "errormsg";
	
	/**
	 * Companion key to ERROR_MSG, built by adding "_tag" to the base field name. Change the pair
	 * together.
	 */
	public static final String ERROR_MSG_TAG = "errormsg_tag";

}
