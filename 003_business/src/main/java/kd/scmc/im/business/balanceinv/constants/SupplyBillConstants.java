/*
 * Field keys of the supply bill entity balanceinv_supplybill, mostly written as
 * entryentity.<field> paths into its entry rows. Quantities come in pairs: USABLE_BASE_QTY sits
 * beside ORIGIN_BASE_QTY, and QTY2ND sits beside ORIGIN_QTY2ND. The units are UNIT, BASE_UNIT and
 * ASSIST_UNIT. INV_TYPE holds the supply source, and PRE_RECORD_INV is its value B. SAFE_INV and
 * ALLMATCHFIELDKEY have no prefix. BOS_ORG, BD_SUPPLIER and PM_REQUIRE_BILL are entity numbers
 * rather than fields of this bill.
 */
package kd.scmc.im.business.balanceinv.constants;

/**
 * Entry keys mirror DemandBillConstants for bill type, number, date, id, entry id, entry sequence,
 * material, stock and flexmetricid. Owner keys are spelled owner and owertype here, against
 * ownerid and ownertype on the demand side. STORE_TYPE and STORE_STATE read stocktype and
 * stockstatus.
 */
public class SupplyBillConstants {

	/**
	 * 供给组织
	 */
	public static final String SUPPLY_ORG_UNIT = "entryentity.supplyorgunit";
	/**
	 * 供给单据日期
	 */
	public static final String BILL_DATE = "entryentity.billdate";
	/**
	 * 供给单据类型
	 */
	public static final String BILL_TYPE = "entryentity.billtype";
	/**
	 * 供给单据编号
	 */
	public static final String BILL_NUMBER = "entryentity.billnumber";
	/**
	 * 供给单据id
	 */
	public static final String BILL_ID = "entryentity.billid";
	/**
	 * 供给单据分录id
	 */
	public static final String ENTRY_ID = "entryentity.billentryid";
	/**
	 * 供给单分录行号
	 */
	public static final String ENTRY_SEQ = "entryentity.billentryseq";
	/**
	 * 货主类型
	 */
	public static final String OWNER_TYPE = "entryentity.owertype";
	/**
	 * 供给物料
	 */
    public static final String MATERIAL = "entryentity.material";
    /**
     * 供给单据仓库
     */
    public static final String WAREHOUSE = "entryentity.stock";
    /**
     * 供给单据库位
     */
    public static final String LOCATION = "entryentity.stockindex";
    /**
     * 仓库库存组织
     */
    public static final String STOCK_ORG = "entryentity.stockorg";
    /**
     * 属性组合id
     */
    public static final String FLEX_METRIC_ID = "entryentity.flexmetricid";
    /**
     * 库存类型(存货类型)
     */
    public static final String STORE_TYPE = "entryentity.stocktype";
    /**
     * 库存状态
     */
    public static final String STORE_STATE = "entryentity.stockstatus";
    /**
     * 供给货主
     */
    public static final String OWNER = "entryentity.owner";
    /**
     * 物料辅助属性
     */
    public static final String ASSIST_PROP = "entryentity.materialflexprops";
    /**
     * 供给基本单位数量
     */
    public static final String USABLE_BASE_QTY = "entryentity.usablebaseqty";
    /**
     * 供给数量
     */
    public static final String QTY = "entryentity.qty";
    /**
     * 供给辅助单位数量
     */
    public static final String QTY2ND = "entryentity.assitqty";
    /**
     * 原供给基本单位数量
     */
    public static final String ORIGIN_BASE_QTY = "entryentity.originbaseqty";
    /**
     * 供给来源
     */
    public static final String INV_TYPE = "entryentity.invtype";
    /**
     * 供给来源 B
     */
    public static final String PRE_RECORD_INV = "B";
    /**
     * 原供给辅助单位数量
     */
    public static final String ORIGIN_QTY2ND = "entryentity.originassitqty";

    /**
     * 组织
     */
    public static final String BOS_ORG = "bos_org";
    /**
     * 供应商
     */
    public static final String BD_SUPPLIER = "bd_supplier";
    /**
     * 数量单位
     */
    public static final String UNIT = "entryentity.unit";
    /**
     * 基本单位
     */
    public static final String BASE_UNIT = "entryentity.baseunit";
    /**
     * 辅助单位
     */
    public static final String ASSIST_UNIT = "entryentity.assistunit";
    /**
     * 安全库存
     */
    public static final String SAFE_INV = "safeinv";
    /**
     * 供给单实体
     */
    public static final String ENTITY_NUM = "balanceinv_supplybill";



    /**
     * 全部匹配字段
     */
    public static final String ALLMATCHFIELDKEY = "allmatchfieldkey";

    /**
     * 采购申请单实体
     */
    public static final String PM_REQUIRE_BILL = "pm_requirapplybill";

}
