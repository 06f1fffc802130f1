/*
 * Sets fbillentity on every t_im_mdcom_mreqoutbill row to the fbillformid of that row's bill type,
 * as a step that runs before the upgrade SQL. doUpgrade first confirms through KSQL_USERTABLES
 * that t_bas_billtype exists on the sys route and t_im_mdcom_mreqoutbill exists on the scm route.
 * It then loads both tables, pairs the rows by bill type id in memory, and runs the updates in
 * batches. Success or failure is recorded only in the UpgradeResult returned by
 * beforeExecuteSqlWithResult.
 */
package kd.scmc.im.mservice.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;

public class MdcOmProBillUpgradeServiceImpl implements IUpgradeService {
    private static final Log log = LogFactory.getLog(MdcOmProBillUpgradeServiceImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        DBRoute scmRoute = new DBRoute("scm");
        DBRoute sysRoute = new DBRoute("sys");
        // Runs on the calling thread, so the returned result already holds the outcome of
        // doUpgrade.
        doUpgrade(scmRoute, sysRoute, result);
        return result;
    }

    /**
     * If either table is absent, the method still reports success and stops with a log message,
     * because there is no data to update. A thrown exception is the only path that reports
     * failure.
     */
    private void doUpgrade(DBRoute scmRoute, DBRoute sysRoute, UpgradeResult result) {
        try (AlgoContext context = Algo.newContext()){
            String switchSql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = ? ";
            // Querying KSQL_USERTABLES with the table name as a bound parameter checks whether
            // that table exists; an empty DataSet means it does not.
            try (DataSet countSet = DB.queryDataSet(this.getClass().getName(), sysRoute, switchSql, new String[]{"t_bas_billtype"})) {
                if (!countSet.hasNext()) {
                    String logstr = "MdcOmProBillUpgradeServiceImpl upgrade t_bas_billtype ,t_bas_billtype has not exists.";
                    log.error(logstr);
                    result.setLog(logstr);
                    result.setSuccess(true);
                    return;
                }
            }
            try (DataSet countSet = DB.queryDataSet(this.getClass().getName(), scmRoute, switchSql, new String[]{"t_im_mdcom_mreqoutbill"})) {
                if (!countSet.hasNext()) {
                    String logstr = "MdcOmProBillUpgradeServiceImpl upgrade t_im_mdcom_mreqoutbill ,t_im_mdcom_mreqoutbill has not exists.";
                    log.error(logstr);
                    result.setLog(logstr);
                    result.setSuccess(true);
                    return;
                }
            }
            SqlBuilder billTypeIdSql = new SqlBuilder();
            billTypeIdSql.append("select fid, fbilltypeid from t_im_mdcom_mreqoutbill");
            // The two reads use different routes, so an in-memory DataSet join pairs the rows
            // instead of a single SQL join.
            DataSet dataSet = DB.queryDataSet(this.getClass().getName(), scmRoute, billTypeIdSql);
            SqlBuilder sql = new SqlBuilder();
            sql.append("select fid typeid,fbillformid from t_bas_billtype");
            List<Object[]> paramsList = new ArrayList(10);
            try (DataSet dataSet1 = DB.queryDataSet(this.getClass().getName(), sysRoute, sql)) {
                // Because the join is a left join, no bill row is dropped; a bill type id with no
                // match leaves fbillformid null, and that null is written to fbillentity.
                DataSet finishDataSet = dataSet.leftJoin(dataSet1).on("fbilltypeid", "typeid").select(dataSet.getRowMeta().getFieldNames(), dataSet1.getRowMeta().getFieldNames()).finish();
                for (Row row : finishDataSet) {
                    // The array order matches the placeholders in the update: fbillentity value
                    // first, then the fid in the where clause.
                    paramsList.add(new Object[]{row.get("fbillformid"), row.get("fid")});
                }
            }
            if(CollectionUtils.isNotEmpty(paramsList)){
                String updateSql = "update t_im_mdcom_mreqoutbill set fbillentity = ? where fid = ?";
                // Splitting into lists of at most 1000 parameter rows bounds each batch; 1500
                // rows, for example, run as 1000 and then 500.
                List<List<Object[]>> partition = ListUtils.partition(paramsList, 1000);
                for(List<Object[]> objects : partition){
                    batchExcuteUpdate(DBRoute.of("scm"), updateSql, objects);
                }
                log.info("MdcOmProBillUpgradeServiceImpl upgrade t_im_mdcom_mreqoutbill end,count:" + paramsList.size());
            }
        } catch (Exception e) {
            log.error(e);
            result.setLog(e.toString());
            result.setSuccess(false);
        }
    }

    private void batchExcuteUpdate(DBRoute dbKey, String updateSql, List<Object[]> objects) {
        DB.executeBatch(dbKey, updateSql, objects);
    }
}
