/*
 * Keys for dimension matching against the safe stock settings entity msplan_invlevel, the plan
 * dimension entity msplan_plan_dimension and the safe stock record invp_safestock_record. Entry
 * field keys are formed as entryentity.<base data entity number>, for example
 * entryentity.bd_material. The bare entity numbers bos_org, bd_material, bd_materialgroup,
 * bd_materialgroupstandard and bd_warehouse are declared separately, so code can address either
 * the entry field or the base data entity itself.
 */
package kd.scmc.im.business.balanceinv.constants;

/**
 * 维度匹配单(维度: 组织，物料，物料分组，仓库)
 *
 */
public class InvLevelDimensionConstants {

    /**
     * 分录
     */
    public static final String ENTRY_ENTITY = "entryentity";
    /**
     * 关联对象
     */
    public static final String ASSOCIATION_OBJECT = "associationobject";
    /**
     * 维度
     */
    public static final String DIMENSION = "dimension";

    // 组织
    public static final String ORG = "entryentity.bos_org";
    // 物料分组标准
    public static final String MATERIALGROUPSTANDARD = "entryentity.bd_materialgroupstandard";
    // 物料分组
    public static final String MATERIAL_GROUP = "entryentity.bd_materialgroup";
    // 物料
    public static final String MATERIAL = "entryentity.bd_material";
    // 仓库
    public static final String WAREHOUSE = "entryentity.bd_warehouse";
    // 安全库存
    public static final String SAFE_INV = "entryentity.safeinv";
    // 安全库存设置实体
    public static final String INV_LEVEL_ENTITY = "msplan_invlevel";
    // 计划维度实体
    public static final String INV_DIMENSION_ENTITY = "msplan_plan_dimension";
    // 计划类型
    public static final String PLAN_TYPE = "entryentity.plantype";
    // 计划类型 C
    public static final String PLAN_TYPE_C = "C";

    // 物料
    public static final String BD_MATERIAL = "bd_material";

    // 物料分组标准
    public static final String BD_MATERIALGROUPSTANDARD = "bd_materialgroupstandard";

    // 物料分组
    public static final String BD_MATERIALGROUP = "bd_materialgroup";

    /**
     * Bare entity number behind ORG, which is the same name under the entryentity prefix.
     */
    public static final String BOS_ORG = "bos_org";

    /**
     * Bare entity number behind WAREHOUSE, which is the same name under the entryentity prefix.
     */
    public static final String BD_WAREHOUSE = "bd_warehouse";
    // 开始日期
    public static final String DATE_START = "entryentity.datestart";

    // 结束日期
    public static final String DATE_END = "entryentity.dateend";

    // 是否启用
    public static final String ENABLE = "enable";

    /**
     * 编码
     */
    public static final String NUMBER = "number";

    /**
     * 安全库存
     */
    public static final String SAFE_STOCK = "safestock";

    /**
     * Same string as BalanceInvSchemeConstants.INVP_SAFE_STOCK_RECORD, so both constants name one
     * entity.
     */
    public static final String INVP_SAFESTOCK_RECORD = "invp_safestock_record";

}
