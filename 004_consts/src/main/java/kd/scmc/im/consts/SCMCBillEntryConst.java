/*
 * Shared keys for the bill entry of supply-chain documents. These include the entry entity and a
 * variant that also holds lines split in the background, plus material, project, unit and quantity
 * keys. They also cover pricing, tax, discount and amount keys in both transaction and local
 * currency, and owner, settlement, cost center, demand and quality organization keys. Quantities
 * come per unit kind (unit, business unit, base unit, price unit), each with its own rate key.
 */
package kd.scmc.im.consts;

/**
 * <p>
 * 供应链通用单据体常量<br>
 *
 */
public class SCMCBillEntryConst {

    /**
     * 单据体
     */
    public static final String DT = "billentry";

    /**
     * 单据体（含后台拆行数据）
     */
    public static final String DT_LK = "billentry_lk";

    /**
     * 序号
     */
    public static final String SEQ = "seq";

    /**
     * 物料
     */
    public static final String MATERIAL = "material";

    /**
     * 物料名称
     */
    public static final String MATERIALNAME = "materialname";

    /**
     * 辅助属性
     */
    public static final String AUXPTY = "auxpty";

    /**
     * 项目
     */
    public static final String PROJECT = "project";

    /**
     * 项目名称
     */
    public static final String PROJECTNAME = "projectname";

    /**
     * 规格型号
     */
    public static final String MODEL = "model";

    /**
     * 计量单位
     */
    public static final String UNIT = "unit";

    /**
     * 数量
     */
    public static final String QTY = "qty";

    /**
     * 换算率
     */
    public static final String UNITRATE = "unitrate";

    /**
     * 业务计量单位
     */
    public static final String BIZUNIT = "bizunit";

    /**
     * 业务数量
     */
    public static final String QTYBIZUNIT = "qtybizunit";

    /**
     * 业务计量单位换算率
     */
    public static final String BIZUNITRATE = "bizunitrate";

    /**
     * 基本计量单位
     */
    public static final String BASEUNIT = "baseunit";

    /**
     * 基本数量
     */
    public static final String BASEQTY = "baseqty";

    /**
     * 计价单位
     */
    public static final String PRICEUNIT = "priceunit";

    /**
     * 计价数量
     */
    public static final String PRICEQTY = "priceqty";

    /**
     * 计价单位换算率
     */
    public static final String PRICEUNITRATE = "priceunitrate";

    /**
     * 赠品
     */
    public static final String ISPRESENT = "ispresent";

    /**
     * 标准单价
     */
    public static final String PRICE = "price";

    /**
     * 标准含税单价
     */
    public static final String PRICEANDTAX = "priceandtax";

    /**
     * 税率编码
     */
    public static final String TAXRATEID = "taxrateid";

    /**
     * 税率
     */
    public static final String TAXRATE = "taxrate";

    /**
     * 折扣类型
     */
    public static final String DISCOUNTTYPE = "discounttype";

    /**
     * 折扣率(%)
     */
    public static final String DISCOUNTRATE = "discountrate";

    /**
     * 标准金额
     */
    public static final String AMOUNT = "amount";

    /**
     * 标准税额
     */
    public static final String TAXAMOUNT = "taxamount";

    /**
     * 优惠金额
     */
    public static final String DISCOUNTAMOUNT = "discountamount";

    /**
     * 实际单价
     */
    public static final String ACTUALPRICE = "actualprice";

    /**
     * 实际含税单价
     */
    public static final String ACTUALTAXPRICE = "actualtaxprice";

    /**
     * 实际优惠购销含税总价
     */
    public static final String AMOUNTANDTAX = "amountandtax";

    /**
     * 标准本位币金额
     */
    public static final String CURAMOUNT = "curamount";

    /**
     * 本位币税额
     */
    public static final String CURTAXAMOUNT = "curtaxamount";

    /**
     * 标准本位币含税金额
     */
    public static final String CURAMOUNTANDTAX = "curamountandtax";

    /**
     * 物料
     */
    public static final String MATERIALMASTERID = "materialmasterid";

    /**
     * 物料分类
     */
    public static final String MATERIAL_TYPE = "materialtype";
    
    /**
     * Stands apart from the unit groups above; no unit or rate key is paired with it here.
     */
    public static final String AUDIT_QTY = "auditqty";
    
    public static final String OWNER = "owner";
    public static final String OWNER_TYPE = "ownertype";
	public static final String ENTRY_SETTLE_ORG = "entrysettleorg";
	/**
	 * Has the same string as InvInspectBillEntryConst.QUALIFIEDBASEQTY, so both classes name the
	 * same entry field.
	 */
	public static final String QUALIFIEDBASEQTY = "qualifiedbaseqty";
	public static final String QUALIFIEDQTY = "qualifiedqty";

	public static final String E_COSTCENTER = "ecostcenter";//成本中心
	
	public static final String ENTRYREQORG = "entryreqorg";//需求组织
	public static final String INSPORG = "insporg";//质量管理组织
	/**
	 * OUTWAREHOUSE and OUTLOCATION repeat the strings of the same-named keys in
	 * InvInspectBillEntryConst.
	 */
	public static final String OUTWAREHOUSE = "outwarehouse";//待检仓库
    public static final String OUTLOCATION = "outlocation";//待检货位
}
