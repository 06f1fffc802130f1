/*
 * Copies each bill type's fbillformid into the fbillentity column of the matching
 * t_im_mdc_omoutbill rows before the upgrade SQL runs. doUpgrade checks that both tables exist,
 * reads them from the sys and scm routes, joins them in memory on the bill type id, and writes the
 * values back in batches. The outcome reaches the caller only through the UpgradeResult that
 * beforeExecuteSqlWithResult creates and returns.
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

public class MdcOmBillUpgradeServiceImpl implements IUpgradeService {
    private static final Log log = LogFactory.getLog(MdcOmBillUpgradeServiceImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        DBRoute scmRoute = new DBRoute("scm");
        DBRoute sysRoute = new DBRoute("sys");
        // The work runs on the calling thread, so success or failure set in doUpgrade is in the
        // result when the caller reads it.
        doUpgrade(scmRoute, sysRoute, result);
        return result;
    }

    /**
     * A missing table is reported as success with a log message, because there is nothing to
     * migrate; only an exception marks the result as failed.
     */
    private void doUpgrade(DBRoute scmRoute, DBRoute sysRoute, UpgradeResult result) {
        try (AlgoContext context = Algo.newContext()){
            String switchSql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = ? ";
            // The table name is bound as a parameter, so one probe query serves both checks; any
            // returned row means the table exists.
            try (DataSet countSet = DB.queryDataSet(this.getClass().getName(), sysRoute, switchSql, new String[]{"t_bas_billtype"})) {
                if (!countSet.hasNext()) {
                    String logstr = "MdcOmBillUpgradeServiceImpl upgrade t_bas_billtype ,t_bas_billtype has not exists.";
                    log.error(logstr);
                    result.setLog(logstr);
                    result.setSuccess(true);
                    return;
                }
            }
            try (DataSet countSet = DB.queryDataSet(this.getClass().getName(), scmRoute, switchSql, new String[]{"t_im_mdc_omoutbill"})) {
                if (!countSet.hasNext()) {
                    String logstr = "MdcOmBillUpgradeServiceImpl upgrade t_im_mdc_omoutbill ,t_im_mdc_omoutbill has not exists.";
                    log.error(logstr);
                    result.setLog(logstr);
                    result.setSuccess(true);
                    return;
                }
            }
            SqlBuilder billTypeIdSql = new SqlBuilder();
            billTypeIdSql.append("select fid, fbilltypeid from t_im_mdc_omoutbill");
            // Bills and bill types come from different routes, so they cannot be joined in one SQL
            // statement; the Algo DataSet engine joins them instead.
            DataSet dataSet = DB.queryDataSet(this.getClass().getName(), scmRoute, billTypeIdSql);
            SqlBuilder sql = new SqlBuilder();
            sql.append("select fid typeid,fbillformid from t_bas_billtype");
            List<Object[]> paramsList = new ArrayList(10);
            try (DataSet dataSet1 = DB.queryDataSet(this.getClass().getName(), sysRoute, sql)) {
                // The left join keeps every bill row; a bill whose fbilltypeid has no match gets a
                // null fbillformid, and the update then writes null into its fbillentity.
                DataSet finishDataSet = dataSet.leftJoin(dataSet1).on("fbilltypeid", "typeid").select(dataSet.getRowMeta().getFieldNames(), dataSet1.getRowMeta().getFieldNames()).finish();
                for (Row row : finishDataSet) {
                    // Values follow the update's placeholder order: the new fbillentity first,
                    // then the fid that selects the row.
                    paramsList.add(new Object[]{row.get("fbillformid"), row.get("fid")});
                }
            }
            if(CollectionUtils.isNotEmpty(paramsList)){
                String updateSql = "update t_im_mdc_omoutbill set fbillentity = ? where fid = ?";
                // Batches hold at most 1000 rows; for example, 2500 rows run as batches of 1000,
                // 1000 and 500.
                List<List<Object[]>> partition = ListUtils.partition(paramsList, 1000);
                for(List<Object[]> objects : partition){
                    batchExcuteUpdate(DBRoute.of("scm"), updateSql, objects);
                }
                log.info("MdcOmBillUpgradeServiceImpl upgrade t_im_mdc_omoutbill end,count:" + paramsList.size());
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
