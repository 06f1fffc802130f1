package kd.scmc.im.business.balanceinv.constants;

/**
 * 库存平衡方案 常量类
 *
 */
public class BalanceInvSchemeConstants {

    /**
     * 方案id
     */
    public static final String ID = "id";
    /**
     * 库存平衡方案 实体名称
     */
    public static final String ENTITY_BALANCE_INV_SCHEME = "balanceinv_scheme";

    /**
     * 需求组织字段
     */
    public static final String DEMAND_ORG_UNIT_FIELD = "demandorgunitfield";
    /**
     * 计划组织
     */
    public static final String PLAN_ORG_UNIT = "balanceinvorg";
    /**
     * 需求模式
     */
    public static final String DEMAND_MODEL = "demandmodel";

    /**
     * 需求匹配字段
     */
    public static final String COLS_MAP = "colsmap";

    /**
     * 需求字段
     */
    public static final String TARGET_OBJ_COL = "targetobjcol";

    /**
     * 取值
     */
    public static final String TARGET_OBJ = "targetobj";

    /**
     * 表达式
     */
    public static final String FORMULA = "formula_tag";

    /**
     * 关联字段
     */
    public static final String SOURCE_BILL_COL = "sourcebillcol";

    /**
     * 结果集
     */
    public static final String SELECT_VALUE = "selectvalue";
    /**
     * 结果集选项 1：表达式
     */
    public static final String SELECT_VALUE_FORMULA = "1";

    /**
     * 需求排序规则 字段
     */
    public static final String DEMAND_ORDER_FIELD = "entrydemandlogo";

    /**
     * 需求排序规则 类型
     */
    public static final String DEMAND_ORDER_TYPE = "sorttype";

    /**
     * 供给模式
     */
    public static final String SUPPLY_MODEL = "supplymodel";
    /**
     * 供给模式 组织
     */
    public static final String ORGENTRYENTITY = "orgentryentity";
    /**
     * 供给模式 需求组织
     */
    public static final String DEMANDORG = "demandorg";
    /**
     * 供给模式 摆放策略
     */
    public static final String INVSTRATEGY = "invstrategy";
    /**
     * 供给模式 供给优先级
     */
    public static final String SUPPLY_RELATION = "supplyrelation";
    /**
     * 供给模式优先级 分录
     */
    public static final String DEMPRIORITYENTRY = "dempriorityentry";
    /**
     * 供给模式优先级 供给模式分录
     */
    public static final String SUPPLYSRCENTRY = "supplysrcentry";
    /**
     * 拆分规则 供给来源
     */
    public static final String SUPPLYSRC = "supplysrc";
    /**
     * 编码
     */
    public static final String NUMBER = "number";
    /**
     * 名称
     */
    public static final String NAME = "name";
    /**
     * 供给模式 供给侧
     */
    public static final String SUPPLYINBALANCEINV = "supplyinbalanceinv";
    /**
     * 供给侧优先级 需求来源配置分录
     */
    public static final String DEMANDSRCENTRY = "demandsrcentry";
    /**
     * 供给侧优先级 计划组织
     */
    public static final String DEMINBALANCEINV = "deminbalanceinv";
    /**
     * 供给侧优先级 需求来源
     */
    public static final String DEMANDSRC = "demandsrc";
    /**
     * 需求来源 下推方案
     */
    public static final String DEMOUTPUTBOTP = "demoutputbotp";

    /**
     * 需求来源 过滤条件
     */
    public static final String FILTERCONDITION = "filtervalue";
    /**
     * 需求来源 审核自动下推
     */
    public static final String AUTOPUT = "autoput";
    /**
     * 需求来源 目标单自动审核
     */
    public static final String AUTOAUDITTARGET = "autoaudittarget";
    /**
     * 需求来源 自动下推方案
     */
    public static final String AUTOPUTBOTP = "autoputbotp";
    /**
     * 需求来源 审核自动下推 配置状态
     */
    public static final String ENABLE = "enable";
    /**
     * 需求来源 审核自动下推 配置状态 启用状态值
     */
    public static final String STATUS_ENABLE = "1";
    /**
     * 拆分规则匹配维度
     */
    public static final String MATCH_DIMENSION = "mappingdimen";

    /**
     * 获取平衡方案的自动下推分录信息
     */
    public static final String AUTOPUTPARAMENTRY = "autoputparamentry";
    /**
     * 入账分录，目标单据id
     */
    public static final String TARGET_PUT_BILL = "targetputbill";
    /**
     * 下推配置id后缀
     */
    public static final String SUFFIX = "_XX";
    /**
     * formid
     */
    public final static String BILLFORMID = "billformid";
    /**
     * BOS_BILLTYPE
     */
    public final static String BOS_BILLTYPE = "bos_billtype";
    /**
     * 即时库存
     */
    public final static String IM_INV_REALBALANCE = "im_inv_realbalance";
    /**
     * targetbillop
     */
    public final static String TARGET_BILL_OP = "targetbillop";
    /**
     * submit
     */
    public final static String SUBMIT = "B";
    /**
     * audit
     */
    public final static String AUDIT = "C";
    /**
     * 单位
     */
    public final static String BD_MEASUREUNITS = "bd_measureunits";
    /**
     * 精度
     */
    public final static String PRECISION = "precision";
    /**
     * 安全库存
     */
    public final static String INVLEVEL = "invlevel";

    /**
     * 维度
     */
    public final static String DIMENSION = "dimension";
    /**
     * scmc-im-business
     */
    public final static String SCMC_IM_BUSINESS = "scmc-im-business";
    /**
     * bos_org
     */
    public final static String BOS_ORG = "bos_org";
    /**
     * 物料分组明细
     */
    public final static String BD_MATERIALGROUPDETAIL = "bd_materialgroupdetail";
    /**
     * 仓库
     */
    public final static String BD_WAREHOUSE = "bd_warehouse";
    /**
     * 拆分规则匹配维度分录
     */
    public final static String MATCH_ENTRY = "matchentry";
    /**
     * 拆分规则供给单据匹配字段
     */
    public final static String SUPPLY_FIELD_KEY = "supplyfieldkey";
    /**
     * 拆分规则需求单据匹配字段
     */
    public final static String DEMAND_FIELD_KEY = "demandfieldkey";
    /**
     * 是否包含安全库存
     */
    public final static String CONTAIN_SAFE_INV = "containsafeinv";
    /**
     * 拆分规则
     */
    public final static String SPLIT_RULE = "splitrule";
    /**
     * 安全库存记录单
     */
    public final static String INVP_SAFE_STOCK_RECORD = "invp_safestock_record";
    /**
     * 业务类型
     */
    public final static String BD_BIZTYPE = "bd_biztype";
    /**
     * 实体对象
     */
    public final static String BOS_ENTITYOBJECT = "bos_entityobject";
    /**
     * 用户
     */
    public static final String BOS_USER = "bos_user";


}
