/*
 * Names the inventory query rule entity and table, the inventory and query-condition entities, and
 * the field keys and code values a rule uses. These cover header settings, quantity-field choices,
 * match and shortage options, the field-mapping entry that pairs inventory columns with
 * source-bill and return columns, and the filter keys. Per their own comments, rule rows are
 * versioned through MASTERID and NUMBER. Apart from two fixed lists of quantity names, every
 * member is a string constant.
 */
package kd.scmc.im.consts;

import java.util.Arrays;
import java.util.List;

/**
 * <p>
 * 库存查询规则相关常量<br>
 *
 */
public class InvqueryCfgConst {

    /**
     * 库存查询规则实体固定，公共实体
     */
    public static final String CFG_METADATA = "im_invqueryconf";

    /**
     * 库存查询规则表名固定
     */
    public static final String CFG_TABLE = "t_im_invqueryconf";

    /**
     * Entity key for the inventory side, separate from the rule entity CFG_METADATA and the
     * query-condition entity below.
     */
    public static final String INVACC_METADATA = "im_inv_realbalance";

    public static final String IM_INV_QUERY_CONDITION = "im_invquerycondition";

    public static final String ID = "id";

    /**
     * master id, 规则数据为了区分版本
     */
    public static final String MASTERID = "masterid";

    /**
     * int number,数据版本号，每保存一次就+1
     */
    public static final String NUMBER = "number";

    /**
     * 查询名称
     */
    public static final String NAME = "name";

    /**
     * 引入单据
     */
    public static final String SRCBILLOBJ = "srcbillobj";

    /**
     * 引入单据分录
     */
    public static final String SRCBILLENTRY = "srcbillentry";

    /**
     * 引入单据分录名称
     */
    public static final String SRCBILLENTRYNAME = "srcbillentryname";

    /**
     * 单据操作
     */
    public static final String OPERATEKEY = "operatekey";

    /**
     * 是否预置
     */
    public static final String ISPRESET = "ispreset";

    /**
     * 是否启用
     */
    public static final String ENABLE = "enable";

    /**
     * 状态
     */
    public static final String STATUS = "status";

    /**
     * 用途类型
     */
    public static final String USE_TYPE = "usetype";

    /**
     * 用途类型 查询
     */
    public static final String USE_TYPE_INVQUERY = "A";

    /**
     * 用途类型 出库
     */
    public static final String USE_TYPE_OUTRULE = "B";

    /**
     * 结果带出(原对应关系)
     */
    public static final String RETURNTYPE = "returntype";
    
    /**
     * 结果处理
     */
    public static final String DEALTYPE = "dealtype";

    /**
     * 规则数量
     */
    public static final String QTYRULE = "qtyrule";

    /**
     * 本方数量字段
     */
    public static final String PROQTYFIELD = "proqtyfield";

    /**
     * 本方辅数量字段
     */
    public static final String PROQTY2NDFIELD = "proqty2ndfield";

    /**
     * 本方数量字段
     */
    public static final String PROQTYFIELD_AVBQTY = "avbqty";

    /**
     * Together with PROQTYFIELD_AVBQTY, this holds qty and avbqty, which are also the two entries
     * of OUTRULEQTYFIELDS.
     */
    public static final String PROQTYFIELD_QTY = "qty";

    /**
     * avbqty2nd and qty2nd are the second-unit names of avbqty and qty; all four appear in
     * ALLQTYFIELDS.
     */
    public static final String PROQTYFIELD_AVBQTY2ND = "avbqty2nd";

    public static final String PROQTYFIELD_QTY2ND = "qty2nd";

    /**
     * 本方辅数量字段
     */
    public static final String PROQTY2NDFIELD_AVBQTY = "avbqty";

    /**
     * This and PROQTY2NDFIELD_AVBQTY hold the plain names qty and avbqty.
     */
    public static final String PROQTY2NDFIELD_QTY = "qty";

    /**
     * 操作ID
     */
    public static final String ACTIONID = "actionid";

    /**
     * 最新处理模式
     */
    public static final String NEWDEAL = "newdeal";

    /**
     * 分录不更新字段标识
     */
    public static final String ENTRYNOUPDATEFIELDKEY = "entrynoupdatefieldkey";

    /**
     * 插件名称
     */
    public static final String PLUGINNAME = "pluginname";

    /**
     * 筛选条件插件名称
     */
    public static final String FILTERPLUGINNAME = "filterpluginname";

    /**
     * 单位换算匹配方式
     */
    public static final String UNITTRAN = "unittran";

    /**
     * 插行
     */
    public static final String MIDDLEINSERT = "middleinsert";

    /**
     * 缺货是否差异匹配
     */
    public static final String MATCHSHORTAGE = "matchshortage";

    /**
     * 是否保存缺货行
     */
    public static final String SAVESHORTAGEROW = "saveshortagerow";

    /**
     * 是否必须选中单据行
     */
    public static final String MUSTSELECTENTRY = "mustselectentry";

    /**
     * 字段映射
     */
    public static final String ENTRYENTITY = "entryentity";

    /**
     * 序号
     */
    public static final String SEQ = "seq";

    /**
     * 库存字段标识
     */
    public static final String INVACCCOLNO = "invacccolno";

    /**
     * 库存字段
     */
    public static final String INVACCCOL = "invacccol";

    /**
     * 目标字段标识
     */
    public static final String SRCBILLCOLNO = "srcbillcolno";

    /**
     * 目标字段
     */
    public static final String SRCBILLCOL = "srcbillcol";

    /**
     * 关联返回单据字段标识
     */
    public static final String RETURNBILLCOLNO = "returncolno";

    /**
     * 关联返回单据字段
     */
    public static final String RETURNBILLCOL = "returncol";

    /**
     * 其他筛选条件
     */
    public static final String QFILTER = "qfilter";

    /**
     * 更新
     */
    public static final String UPDATE = "update";

    /**
     * 匹配
     */
    public static final String MATCH = "match";

    /**
     * 报错
     */
    public static final String RETURNORDER = "returnorder";

    /**
     * 优先出库
     */
    public static final String FRISTOUT = "fristout";

    /**
     * 更新字段必须录入
     */
    public static final String FIELD_MUST_INPUT = "fieldmustinput";

    /**
     * These are string codes, not numbers, so matching must use string equality.
     */
    public static final String ENABLE_AVAILABLE = "1";

    public static final String ENABLE_DISABLE = "0";

    public static final String SYSTEMDEAL = "systemdeal";

    public static final String PLUGINDEAL = "plugindeal";

    /**
     * 缺货提示，确认后继续匹配
     */
    public static final String MATCHSHORTAGE_POP = "popconfirm";

    /**
     * 匹配
     */
    public static final String MATCHSHORTAGE_MATCH = "match";

    /**
     * 不匹配
     */
    public static final String MATCHSHORTAGE_NOTMATCH = "notmatch";

    /**
     * Has the same string as ENABLE_AVAILABLE, just as MATCHSHORTAGE_MATCH has the same string as
     * MATCH; such shared values can be told apart only by the field they were read from.
     */
    public static final String NEWCFG_ENABLE = "1";

    /**
     * 出库规则回调
     */
    public static final String OUTRULE_CALLBACK = "cb_matchruleout_new";

    public static final String PREFILTER = "prefilter";

    public static final String INV_FILTER = "invfilter";

    public static final String FILTER_ENTRY = "filterentry";

    /**
     * 所有的数量字段
     */
    public static final List<String> ALLQTYFIELDS = Arrays.asList("baseqty", "qty", "qty2nd", "avbbaseqty", "avbqty",
            "avbqty2nd", "lockbaseqty", "lockqty", "lockqty2nd");

    /**
     * 出库匹配中的数量字段
     */
    public static final List<String> OUTRULEQTYFIELDS = Arrays.asList("qty", "avbqty");

    /**
     * 库存获取过滤条件json存储在filtergridap中前缀
     */
    public static final String INVFILTERJSON_TAG = "invfilterjson_tag";
    public static final String PREFILTERJSON_TAG = "prefilterjson_tag";

}
