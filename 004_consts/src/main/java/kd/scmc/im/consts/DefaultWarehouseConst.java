/*
 * Names the entity im_materdefaultwh and the keys of its default warehouse settings: id,
 * organization, material and material group numbers, default warehouse, location-management flag,
 * default location and material master id. Constants only, with no logic.
 */
package kd.scmc.im.consts;

/**
 * description: 默认仓库设置动态实体常量
 *
 */
public class DefaultWarehouseConst {

    public static final String ENTITY_NUMBER = "im_materdefaultwh";

    public static final String ID = "id";

    /**
     * 库存组织
     */
    public static final String ORG = "org";

    /**
     * 物料
     */
    public static final String MATERIAL_NUMBER = "materialnumber";

    public static final String MATERIAL_GRP_NUMBER = "materialgrpnumber";

    /**
     * 默认仓库
     */
    public static final String DEFAULT_WAREHOUSE = "defaultwarehouse";

    /**
     * 货位管理
     */
    public static final String ISOPENLOCATION = "isopenlocation";

    /**
     * 默认货位
     */
    public static final String DEFAULT_LOCATION = "defaultlocation";

    public static final String MATERIAL_MASTERID = "materialmasterid";

}
