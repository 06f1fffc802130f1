/*
 * Holds the keys of the balance calculation log entity im_balanceinv_log and the letter codes
 * stored in it. Header keys cover the balance org, scheme, calculation number, executor, run
 * status, start and end time, time span, progress rate and executing IP. The rows under
 * ENTRY_ENTITY record each calculation step with its processed data, time used, result and detail
 * message. Status codes are A running, B success, C failure and D user stop, so C and D are
 * declared out of letter order. Step codes A to E name the five calculation steps. EXECUTOR reads
 * the creator field, not a field named executor.
 */
package kd.scmc.im.business.balanceinv.constants;

/**
 * 平衡日志单据信息
 *
 */
public class BalanceInvLogConstants {

    /**
     * Entity number of the balance log bill itself, as distinct from the field keys that follow
     * it.
     */
    public static String ENTITY_NUM = "im_balanceinv_log";

    /**
     * 平衡组织
     */
    public static String BALANCE_ORG = "balanceorg";

    /**
     * 计算方案
     */
    public static String SCHEME = "scheme";

    /**
     * 计算编号
     */
    public static String CAL_NUM = "calcnum";

    /**
     * 执行人
     */
    public static String EXECUTOR = "creator";

    /**
     * 执行状态
     */
    public static String STATUS = "status";

    /**
     * 开始时间
     */
    public static String START_TIME = "starttime";

    /**
     * 结束时间
     */
    public static String END_TIME = "endtime";

    /**
     * 耗时
     */
    public static String TIME_SPAN = "timespan";

    /**
     * 分录实体
     */
    public static String ENTRY_ENTITY = "entryentity";

    /**
     * 计算步骤
     */
    public static String CAL_STEP = "calstep";

    /**
     * 处理数据
     */
    public static String PROCESS_DATA = "processdata";

    /**
     * 用时
     */
    public static String STEP_TIME_SPAN = "steptimespan";

    /**
     * 结果
     */
    public static String STEP_RESULT = "stepresult";

    /**
     * 详细说明
     */
    public static String DETAIL_MSG = "detailmsg";
    /**
     * Companion key to DETAIL_MSG with a _tag suffix; MatchResultConstants pairs its extrainfo and
     * errormsg keys with _tag keys the same way.
     */
    public static String DETAIL_MSG_TAG = "detailmsg_tag";

    /**
     * 计算步骤类型
     */
    public static final String CALC_TYPE = "calctype";

    /**
     * 实现类
     */
    public static final String IMPL_CLASS = "implclass";

    /**
     * A 获取现存量（基础数据）
     */
    public static String STEP_RESULT_A = "A";

    /**
     * B 获取需求单（基础数据）
     */
    public static String STEP_RESULT_B = "B";

    /**
     * C 获取供给单（基础数据）
     */
    public static String STEP_RESULT_C = "C";

    /**
     * D 内置数量匹配算法
     */
    public static String STEP_RESULT_D = "D";

    /**
     * E 生成结果单
     */
    public static String STEP_RESULT_E = "E";

    /**
     * A 执行中
     */
    public static String STATUS_RUNNING = "A";

    /**
     * B 成功
     */
    public static String STATUS_SUCCESS = "B";

    /**
     * D 用户停止
     */
    public static String STATUS_USER_STOP = "D";

    /**
     * C 执行异常
     */
    public static String STATUS_FAIL = "C";

    /**
     * 执行进度
     */
    public static String PROCESS_RATE = "processrate";

    /**
     * 执行IP
     */
    public static String EXECUTE_IP = "executeip";
    
    /**
     * 查单
     */
    public static final String QUERY_ADVICE = "advicequery";

}
