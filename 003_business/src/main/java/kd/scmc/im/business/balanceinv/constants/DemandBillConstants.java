/*
 * Field keys of the demand bill entity balanceinv_demandbill. Nearly every key is a path of the
 * form entryentity.<field>, so it addresses a field on the entry rows rather than on the header.
 * DEMAND_KIND_A is a stored value, not a key, and ALLMATCHFIELDKEY and PREINMATCHFIELDS carry no
 * prefix, so they name something other than an entry field.
 */
package kd.scmc.im.business.balanceinv.constants;

/**
 * Most entry keys share their field names with SupplyBillConstants: billtype, billnumber,
 * billdate, billid, billentryid, billentryseq, material, stock and flexmetricid. The owner keys
 * differ, because demand uses ownerid and ownertype while supply uses owner and owertype. The
 * quantity also differs: demandqty here against usablebaseqty there. A key from one class
 * therefore can't be reused blindly for the other.
 */
public class DemandBillConstants {

    /**
     * 需求单信息 实体
     */
    public static final String ENTITY_NUM = "balanceinv_demandbill";


    /**
     * 平衡组织
     */
    public static final String BALANCE_ORG = "entryentity.balanceinvorg";

    /**
     * 物料
     */
    public static final String MATERIAL = "entryentity.material";
    /**
     * 辅助属性
     */
    public static final String ASSIST_PROP = "entryentity.auxpty";

    /**
     * 需求组织
     */
    public static final String DEMAND_ORG = "entryentity.demandorg";

    /**
     * 平衡仓库
     */
    public static final String WAREHOUSE = "entryentity.stock";
    /**
     * 需求单据类型
     */
    public static final String BILL_TYPE = "entryentity.billtype";

    /**
     * 需求单据编号
     */
    public static final String BILL_NUMBER = "entryentity.billnumber";

    /**
     * 需求单据日期
     */
    public static final String BILL_DATE = "entryentity.billdate";
    /**
     * 需求单据ID
     */
    public static final String BILL_ID = "entryentity.billid";
    /**
     * 需求单据分录ID
     */
    public static final String ENTRY_ID = "entryentity.billentryid";
    /**
     * 需求单分录行号
     */
    public static final String ENTRY_SEQ = "entryentity.billentryseq";

    /**
     * 属性组合ID
     */
    public static final String FLEX_METRIC_ID = "entryentity.flexmetricid";

    /**
     * 货主
     */
    public static final String OWNER = "entryentity.ownerid";

    /**
     * 货主类型
     */
    public static final String OWNER_TYPE = "entryentity.ownertype";

    /**
     * 需求基本单位数量
     */
    public static final String DEMAND_BASE_QTY = "entryentity.demandqty";
    /**
     * 需求单实体编号
     */
    public static final String BILL_ENTITY = "entryentity.billentity";
    /**
     * 需求类型
     */
    public static final String DEMAND_TYPE = "entryentity.demandtype";
    /**
     * 业务类型
     */
    public static final String BIZ_TYPE = "entryentity.biztype";
    /**
     * 基本单位
     */
    public static final String BASE_UNIT = "entryentity.baseunit";


    /**
     * 需求种类 A
     */
    public static final String DEMAND_KIND_A = "A";

    /**
     * 全部匹配字段
     */
    public static final String ALLMATCHFIELDKEY = "allmatchfieldkey";

    /**
     * 预匹配字段
     */
    public static final String PREINMATCHFIELDS = "preinmatchfields";


}
