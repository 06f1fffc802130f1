/*
 * Runs as a database upgrade step, before the cleaning SQL executes, and enables the preset
 * inventory query configurations when the new-configuration parameter is "0".
 * beforeExecuteSqlWithResult reads that parameter from t_im_invdbparam on the scm route. Only when
 * it is "0" does it call doUpdate, inside a new transaction. doUpdate acts only when
 * t_im_inv_realbalance holds no rows: it then enables the preset type-A configurations and sets
 * the parameter to "1".
 */
package kd.scmc.im.mservice.invquery;

import java.sql.ResultSet;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * @Description 升级库存查询配置表数据
 */
public class InvQueryConfigUpgradeServiceImpl implements IUpgradeService {
    private static final Log log = LogFactory.getLog(InvQueryConfigUpgradeServiceImpl.class);


    /**
     * @return UpgradeResult
     * @Description 执行升级前, 此方法会在执行清洗sql前执行
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        // 查询新库存查询配置参数
        DBRoute route = new DBRoute("scm");
        String querySql = "select fvalue from t_im_invdbparam where fkey = 'newInvqryCfg'";
        String value = DB.query(route
            , querySql
            , new ResultSetHandler<String>() {
                @Override
                public String handle(ResultSet resultSet) throws Exception {
                    // Only the first matching row is read, and no row yields null, which skips the
                    // upgrade.
                    if (resultSet.next()) {
                        return resultSet.getString("fvalue");
                    }
                    return null;
                }
            });
        // 参数值为0时, 走升级程序
        if (value != null && "0".equals(value)) {
            // 升级执行
            try (TXHandle handle = TX.requiresNew()) {
                // doUpdate runs in its own new transaction, kept apart from any caller
                // transaction.
                doUpdate(route);
            }
            String log = "Inventory query configuration upgrade successful.";
            upgradeResult.setLog(log);
            upgradeResult.setSuccess(true);
        }

        // When the parameter is missing or not "0", the result is returned with nothing set on it.
        return upgradeResult;
    }


    /**
     * @return void
     * @Description 具体执行配置
     */
    private void doUpdate(DBRoute route) {
        // 查询即时库存余额表是否有数据
        String querySql = "select top 1 fid from t_im_inv_realbalance";
        // Fetching a single row is enough to tell whether the real-time balance table holds any
        // data.
        try (DataSet queryData = DB.queryDataSet(this.getClass().getName(), route, querySql);
        ) {
            if (!queryData.hasNext()) {
                // 没有数据, 直接修改配置
                // 启用预置的配置
                String updateSql = "update t_im_invqueryconf set fenable = '1' where fusetype = 'A' and fispreset = '1'";
                DB.execute(route, updateSql);
                // 将升级完成后将数据库置为1
                String updateConfigSql = "update t_im_invdbparam set fvalue = '1' where fkey = 'newInvqryCfg'";
                // Setting the flag to "1" makes the "0" check in beforeExecuteSqlWithResult fail
                // on later runs, so the configs are not enabled twice.
                DB.execute(route, updateConfigSql);
            }
        }
    }
}
