/*
 * Shared engine for upgrades that update a business table in bulk: a subclass calls doUpgrade with
 * the table name, a switch key, a whole-table update, a range update and the id column. doUpgrade
 * returns early when the switch in t_im_invdbparam is already "1". Otherwise it reads execTime
 * from the deployment record and asks getExecSqlParams for id-range batches. It then runs the
 * whole-table statement for a single batch, or hands the batches to executeSplitSql, which runs up
 * to eight at a time on a thread pool through concurrentHandleSql and retries failed batches for
 * at most three rounds. The switch is set only on success; route, execTime and result are static
 * and thus shared by this class and every subclass.
 */
package kd.scmc.im.mservice.upgrade.bookdateupgrade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * <p>
 *  基础的过账日期更新服务，包含更新时根据idcol分批+并行执行更新，以及通过t_im_invdbparam中的开关记录是否已执行。
 *  子类赋值serviceName，用于线程池名和日志文本。
 *  子类分别指定拆分表更新以及单表执行更新的sql文本，并赋值主键列名idcol，最后调用doUpgrade方法执行。
 * </p>
 *
 *   拆分原则为 每BATCH_EXEC_NUMS （或不足一批）为一组，生成param ，缓存到params对象。
 */
public class BaseBookDateUpgradeServiceImpl implements IUpgradeService {

    protected static final Log logger = LogFactory.getLog(BaseBookDateUpgradeServiceImpl.class);
    /**
     * 单批执行记录行数
     */
    protected static int BATCH_EXEC_NUMS = 2500000;
    /**
     * 批次重排时的间隔：拆分为3组批处理
     */
    private static int BATCH_INTERVAL = 3;
    /**
     * 线程数
     */
    private static int THREAD_NUMS = 8;
    /**
     * 最大并发处理错误次数
     */
    private static int MAX_ERROR_TIMES = 3;
    /**
     * 数据路由
     */
    protected static DBRoute route = new DBRoute("scm");
    /**
     * 升级结果
     */
    protected static UpgradeResult result = new UpgradeResult();
    /**
     * <p>
     * 用于线程池名和日志文本。
     * </p>
     */
    protected String serviceName;
    /**
     * <p>
     * sql更新使用的执行时间，取kd_1.5.116_im_billimporttemplateupdate.sql文件的执行时间
     * </p>
     */
    protected static Date execTime = new Date();

    /**
     * <p>
     * 是否忽略执行升级：t_im_invdbparam中开关值为1时认为已经执行过，无需再执行。
     * </p>
     *
     * @param switchname 开关名
     * @return 是否忽略
     */
    protected static boolean isIgnoreExecUpgrade(String switchname) {
        String switchSql = "select fvalue as value from t_im_invdbparam where fkey = ?";
        boolean flag = false;
        // A key with no row yields false, so the upgrade runs; any row whose value is exactly "1"
        // makes the result true.
        try (DataSet switchSet = DB.queryDataSet(BaseBookDateUpgradeServiceImpl.class.getName(), route, switchSql,
                                                 new Object[] {switchname})) {
            for (Row row : switchSet) {
                String value = row.getString("value");
                if ("1".equals(value)) {
                    flag = true;
                }
            }
        }
        return flag;
    }

    /**
     * <p>变更开关状态</p>
     */
    protected static void updateSwitch(String switchname) {
        // This only updates an existing row; if the key has no row the switch stays unset, and the
        // next run will repeat the upgrade.
        String updateSql = "update t_im_invdbparam set fvalue = '1' where fkey = ?";
        DB.execute(route, updateSql, new Object[] {switchname});
        logger.info("BaseBookDateUpgradeServiceImpl.updateSwitch:更新开关执行成功。");
    }

    /**
     * <p>
     * 按idcol分批切割，确定每批次的参数。
     * </p>
     *
     * @param splitTablename 拆分的业务表名
     * @param idcol 主键或主键索引列名
     *
     * @return Map<Integer, Object[]> 按执行批次可多次执行sql和参数
     */
    protected Map<Integer, Object[]> getExecSqlParams(String splitTablename, String idcol) {
        // Row count and id bounds come from one query over the whole table, e.g. "select count(1)
        // as count,min(fid) as minid,max(fid) as maxid from t".
        String countSql = new StringBuilder("select count(1) as count,min(").append(idcol).append(") as minid,max(")
                                                                             .append(idcol).append(") as maxid from ")
                                                                             .append(splitTablename).toString();
        long count = 0;
        long minid = 0;
        long maxid = 0;
        try (DataSet countSet =
                 DB.queryDataSet(BaseBookDateUpgradeServiceImpl.class.getName(), route, countSql)) {
            for (Row row : countSet) {
                count = row.getLong("count");
                if (count > 0) {
                    minid = row.getLong("minid");
                    maxid = row.getLong("maxid");
                }
            }
        }
        Map<Integer, Object[]> params;
        // An empty table gives an empty map, which doUpgrade treats as nothing to update.
        if (count <= 0) {
            return Collections.emptyMap();
        }
        // 不足一批的话，直接作为一批执行
        if (count <= BATCH_EXEC_NUMS) {
            // A single entry keyed 1; doUpgrade then runs singleUpdateSql, so these bounds are not
            // used for the update itself.
            return Collections.singletonMap(1, new Object[] {minid, maxid + 1, execTime});
        }
        // Rounded up: 6,000,000 rows with 2,500,000 per batch gives 3 batches, the last one
        // holding the remaining 1,000,000 rows.
        int batchs = new BigDecimal(count).divide(new BigDecimal(BATCH_EXEC_NUMS), RoundingMode.CEILING).intValue();
        // params 初始
        params = new HashMap<>(batchs);
        Map<Integer, Object[]> paramsReorder = new HashMap<>(batchs);
        // Ranges are chained: each batch starts at the previous batch's end id, so consecutive
        // ranges share a boundary and leave no gap.
        long idFrom = minid;
        long idTo = 0;
        // The first row this query returns is taken as the end of the current batch; it runs once
        // per batch except the last.
        String nextIdSql = new StringBuilder("select top 1,").append(BATCH_EXEC_NUMS).append(" ").append(idcol).
                                                                                 append(" as id from ").append(
                                                                                          splitTablename).
                                                                                      append(" where ").
                                                                                 append(idcol).append(" >= ?").
                                                                                 append(" order by ")
                                                                                 .append(idcol).toString();
        //按批次生成各批数据的 idFrom ，idTo
        for (int i = 1; i <= batchs; i++) {
            Object[] param = new Object[3];
            // The last batch ends at maxid + 1, one past the largest id, instead of querying a
            // boundary.
            if (i == batchs) {
                idTo = maxid + 1;
            } else {
                try (DataSet nextIdtoSet = queryMethod(idFrom, nextIdSql)) {
                    if (nextIdtoSet.hasNext()) {
                        Row row = nextIdtoSet.next();
                        idTo = row.getLong("id");
                    }
                }
            }
            param[0] = idFrom;
            param[1] = idTo;
            param[2] = execTime;
            params.put(i, param);
            idFrom = idTo;
        }

        // Logs every range before reordering, so the original batch order can be traced.
        StringBuilder paramBuilder = new StringBuilder(serviceName).append(':');
        params.values().forEach(param -> {
            paramBuilder.append(Arrays.toString(param));
        });
        logger.info(paramBuilder.toString());

        //并发执行更新前按BATCH_INTERVAL间隔重新排序批次
        int index = 1;
        // Interleaves batches so neighbouring id ranges do not run side by side. Example: with 7
        // batches and an interval of 3, new keys 1..7 map to batches 1,4,7,2,5,3,6.
        for (int i = 1; i <= BATCH_INTERVAL; i++) {
            for (int j = i; j <= batchs; j += BATCH_INTERVAL) {
                Object[] param = params.get(j);
                paramsReorder.put(index, param);
                index++;
            }
        }
        return paramsReorder;
    }

    private DataSet queryMethod(long idFrom, String nextIdSql) {
        return DB.queryDataSet(BaseBookDateUpgradeServiceImpl.class.getName(), route, nextIdSql,
                               new Object[] {idFrom});
    }

    /**
     * <p>
     * 按参数分批并发执行sql
     * </p>
     *
     * @param splitUpdateSql 按主键范围更新拆分表的update sql
     * @param params 各批次的参数
     *
     * @return boolean 执行结束，成功或最终失败
     */
    protected boolean executeSplitSql(String splitUpdateSql, Map<Integer, Object[]> params) {
        // Keys in params are 1..size; the size is taken before any batch is removed, so the loops
        // below scan the full original key range.
        int size = params.size();
        ThreadPool pool = null;
        try {
            // Falls back to "Default" in the pool name when no request context is available.
            String tenantId = "Default";
            RequestContextInfo rci = RequestContextInfo.get();
            if (rci != null) {
                tenantId = rci.getTenantId();
            }
            String poolname = new StringBuilder(tenantId).append('.').append(serviceName).toString();
            // The pool is sized to THREAD_NUMS threads, growing to twice that; it is closed in the
            // finally block on every exit path.
            pool = ThreadPools.newCachedThreadPool(poolname, THREAD_NUMS, THREAD_NUMS * 2);
            Set<Integer> execIndexes = new HashSet<>(THREAD_NUMS);
            int i, j;
            int errtimes = 0;
            // Each pass is one round. errtimes counts rounds, not failures, so at most
            // MAX_ERROR_TIMES rounds run even when every round makes some progress.
            while (!params.isEmpty()) {
                // After the last allowed round, the unfinished ranges and the statement are logged
                // and stored in result, and false is returned.
                if (errtimes >= MAX_ERROR_TIMES) {
                    StringBuilder errlogBuilder = new StringBuilder(serviceName).append(" error:");
                    params.values().forEach(parama -> {
                        errlogBuilder.append(Arrays.toString(parama));
                    });
                    errlogBuilder.append(splitUpdateSql);
                    String errlog = errlogBuilder.toString();
                    result.setLog(errlog);
                    result.setErrorInfo(errlog);
                    logger.error("BaseBookDateUpgradeServiceImpl.executeSplitSql:" + errlog);
                    return false;
                }
                execIndexes.clear();
                int firstIndex = 0;
                // Pass 1 walks all remaining keys, firing a group whenever eight are collected.
                // Pass 2 tops up a trailing partial group with keys below its first member that
                // are still pending, which are batches that failed earlier this round.
                for (i = 1; i <= 2; i++) {
                    for (j = 1; j <= size; j++) {
                        // firstIndex is 0 when no partial group is open, so pass 2 stops at once;
                        // otherwise it stops before reaching the open group's first key, so no key
                        // is added twice.
                        if (i == 2 && j >= firstIndex) {
                            break;
                        }
                        if (params.containsKey(j)) {
                            if (firstIndex == 0) {
                                firstIndex = j;
                            }
                            execIndexes.add(j);
                        }
                        // A full group runs immediately; resetting firstIndex lets the next key
                        // start a new group.
                        if (execIndexes.size() == THREAD_NUMS) {
                            concurrentHandleSql(pool, splitUpdateSql, params, execIndexes);
                            execIndexes.clear();
                            firstIndex = 0;
                        }
                    }
                }
                // Runs the last group of fewer than eight batches.
                if (execIndexes.size() > 0) {
                    concurrentHandleSql(pool, splitUpdateSql, params, execIndexes);
                }
                errtimes++;
            }
            return true;
        } finally {
            if (pool != null) {
                pool.close();
            }
        }
    }

    /**
     * Submits one task per selected key and then waits on each future. A key is removed from
     * params only when its task returns true, so a batch whose statement threw stays pending for
     * the next group or round.
     */
    private void concurrentHandleSql(ThreadPool pool, String sql, Map<Integer, Object[]> params,
                                     Set<Integer> execIndexes) {
        logger.info("BaseBookDateUpgradeServiceImpl.concurrentHandleSql:进入concurrentHandleSql方法。execIndexes大小为{}",
                    execIndexes.size());
        Map<Integer, Future<Boolean>> execFutureMap = new HashMap<>(THREAD_NUMS);
        for (int index : execIndexes) {
            Object[] param = params.get(index);
            Future<Boolean> future = pool.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    StringBuilder execBuilder = new StringBuilder(serviceName).append(" exec:")
                                                                              .append(Arrays.toString(param))
                                                                              .append(sql);
                    logger.info("BaseBookDateUpgradeServiceImpl.concurrentHandleSql:execBuilder={}",
                                execBuilder.toString());
                    // Each batch is a separate statement call with [idFrom, idTo, execTime] as its
                    // parameters.
                    DB.execute(route, sql, param);
                    return true;
                }
            });
            execFutureMap.put(index, future);
        }
        for (Map.Entry<Integer, Future<Boolean>> futureEntry : execFutureMap.entrySet()) {
            int index = futureEntry.getKey();
            try {
                // Waiting on every future means the caller does not form the next group until all
                // batches in this one have finished.
                if (futureEntry.getValue().get()) {
                    params.remove(index);
                }
            } catch (InterruptedException | ExecutionException e) {
                // The failure is only logged; the key remains in params for retry.
                logger.info("BaseBookDateUpgradeServiceImpl.concurrentHandleSql:获取执行结果异常：{}", e.toString());
                for (StackTraceElement trace : e.getStackTrace()) {
                    logger.info("BaseBookDateUpgradeServiceImpl.concurrentHandleSql:异常堆栈：{}", trace.toString());
                }
            }
        }
    }

    /**
     * <p>
     * 子类在upgrade类中调用该方法进行更新操作
     * </p>
     * 在BaseBookDateUpgradeServiceImpl中不提供默认的sql，由子类指定并在本方法中进行执行
     *
     * @param splitTablename ：拆分的业务表名
     * @param switchname：    开关名
     * @param singleUpdateSql ：业务表完整的update sql，仅在只有一批时执行
     * @param splitUpdateSql  ：业务表的以传入的fromID和toID作为主键范围参数的update sql
     * @param idcol           ：业务表的主键列名，拆分前按该列名获取总行数和最大最小主键值分批
     */
    public UpgradeResult doUpgrade(String splitTablename, String switchname, String singleUpdateSql,
                                   String splitUpdateSql, String idcol) {
        logger.info("BaseBookDateUpgradeServiceImpl：进入doUpgrade方法，splitTablename={}，switchname={}，singleUpdateSql={}，splitUpdateSql={}，idcol={}",
                    splitTablename, switchname, singleUpdateSql, splitUpdateSql, idcol);
        // A switch already set to "1" means an earlier run finished, so the update is skipped and
        // success is reported.
        if (isIgnoreExecUpgrade(switchname)) {
            // 第一次执行升级后，表t_im_invdbparam中开关fvalue将变为1，后续升级直接跳过执行
            logger.info("BaseBookDateUpgradeServiceImpl.doUpgrade:无需执行更新，退出。");
            result.setSuccess(true);
            return result;
        }
        // 获取补丁文件的执行时间作为execTime
        String sql = "select fexectime from t_bas_deployinfodetail where ffilename = 'kd_1.5.116_im_billimporttemplateupdate.sql'";
        DataSet dataSet = DB.queryDataSet("", new DBRoute("sys.meta"), sql);
        // If several rows exist, the last one read wins; with none, execTime keeps its previous
        // value, which starts as the time the class was loaded.
        for (Row row : dataSet) {
            execTime = row.getDate("fexectime");
        }
        // Batch boundaries are computed before any update runs.
        Map<Integer, Object[]> params = getExecSqlParams(splitTablename, idcol);
        boolean execResult = false;
        // 无需更新
        if (params == null || params.isEmpty()) {
            logger.info("BaseBookDateUpgradeServiceImpl.doUpgrade:params=null，无需执行，退出。");
            execResult = true;
        } else if (params.size() == 1) {
            // 只有一批
            logger.info("BaseBookDateUpgradeServiceImpl.doUpgrade:单批执行,params={}。", params);
            // One batch means the whole table fits in a single run, so the unbounded statement
            // runs with execTime as its only parameter.
            DB.execute(route, singleUpdateSql, new Object[] {execTime});
            execResult = true;
        } else {
            logger.info("BaseBookDateUpgradeServiceImpl.doUpgrade:分批执行, params={}。", params);
            // Several batches go to the parallel range updates, which may end in false after
            // repeated failures.
            execResult = executeSplitSql(splitUpdateSql, params);
        }
        // The switch is set only on success, so a failed run is attempted again on the next
        // upgrade.
        if (execResult) {
            // 执行成功后更新开关
            updateSwitch(switchname);
        }
        // result is static, so this outcome, and any error text set in executeSplitSql, is shared
        // with every subclass that uses this object.
        result.setSuccess(execResult);
        logger.info("BaseBookDateUpgradeServiceImpl.doUpgrade:执行结束，退出。");
        return result;
    }
}
