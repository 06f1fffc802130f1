/*
 * Upgrade step that copies each completion-inbound row's bill-type form id into its fbillentity
 * column. It checks in KSQL_USERTABLES that t_bas_billtype (sys route) and t_im_mdc_productinbill
 * (scm route) both exist. If either is missing, it logs this and reports success without changing
 * data. Otherwise it left-joins the bill rows to the bill types in memory, collects (form id, fid)
 * pairs and updates them in batches of 1000. Any exception marks the result failed with the
 * exception text.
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

public class MdcCmpBillUpgradeServiceImpl implements IUpgradeService {
	private static final Log log = LogFactory.getLog(MdcCmpBillUpgradeServiceImpl.class);

	/**
	 * The four parameters are not read, and the routes are always "scm" and "sys".
	 */
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
			String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		DBRoute scmRoute = new DBRoute("scm");
		DBRoute sysRoute = new DBRoute("sys");
		// The work runs on the calling thread, so the result carries doUpgrade's log and success
		// flag when it is returned.
		this.doUpgrade(scmRoute, sysRoute, result);

		return result;
	}

	/**
	 * 设置billentity为单据表单标识
	 */
	private void doUpgrade(DBRoute scmRoute, DBRoute sysRoute, UpgradeResult result) {
		// The Algo context encloses all DataSet work, including dataSet and finishDataSet, which
		// no try block of their own closes.
		try (AlgoContext context = Algo.newContext();) {
			// Returns a row only when the named table is registered, so an empty result means the
			// table is absent.
			String switchSql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = ? ";
			// 校验单据类型表是否存在
			try (DataSet countSet = DB.queryDataSet(this.getClass().getName(), sysRoute, switchSql,
					new String[] { "t_bas_billtype" });) {
				if (!countSet.hasNext()) {
					String logstr = "MdcCmpBillUpgradeServiceImpl upgrade t_bas_billtype ,t_bas_billtype has not exists.";
					log.error(logstr);
					result.setLog(logstr);
					// A missing table counts as success, so the upgrade carries on with nothing to
					// migrate.
					result.setSuccess(true);
					return;
				}
			}
			// 校验完工入库表是否存在
			try (DataSet countSet = DB.queryDataSet(this.getClass().getName(), scmRoute, switchSql,
					new String[] { "t_im_mdc_productinbill" });) {
				if (!countSet.hasNext()) {
					String logstr = "MdcCmpBillUpgradeServiceImpl upgrade t_im_mdc_productinbill ,t_im_mdc_productinbill has not exists.";
					log.error(logstr);
					result.setLog(logstr);
					result.setSuccess(true);
					return;
				}
			}

			// 完工入库原始数据
			SqlBuilder billTypeIdSql = new SqlBuilder();
			billTypeIdSql.append("select fid, fbilltypeid from t_im_mdc_productinbill");
			DataSet dataSet = DB.queryDataSet(this.getClass().getName(), scmRoute, billTypeIdSql);

			// 单据类型数据
			SqlBuilder sql = new SqlBuilder();
			sql.append("select fid typeid,fbillformid from t_bas_billtype");
			List<Object[]> paramsList = new ArrayList<>(10);

			// With a left join every bill row is kept; a bill whose fbilltypeid matches no type
			// gets a null fbillformid.
			try (DataSet billTypeDataSet = DB.queryDataSet(this.getClass().getName(), sysRoute, sql);) {
				// 数据拼装
				DataSet finishDataSet = dataSet.leftJoin(billTypeDataSet).on("fbilltypeid", "typeid")
						.select(dataSet.getRowMeta().getFieldNames(), billTypeDataSet.getRowMeta().getFieldNames())
						.finish();

				// 收集完工入库对应的单据表单标识
				for (Row row : finishDataSet) {
					// The order follows the update's placeholders, with the form id for
					// fbillentity first and fid for the WHERE second.
					paramsList.add(new Object[] { row.get("fbillformid"), row.get("fid") });
				}
			}

			// An empty bill table skips the update and the end log.
			if (CollectionUtils.isNotEmpty(paramsList)) {
				String updateSql = "update t_im_mdc_productinbill set fbillentity = ? where fid = ?";
				// For example, 2500 pairs give batches of 1000, 1000 and 500, each sent in its own
				// executeBatch call.
				List<List<Object[]>> partition = ListUtils.partition(paramsList, 1000);
				for (List<Object[]> objects : partition) {
					batchExcuteUpdate(DBRoute.of("scm"), updateSql, objects);
				}
				log.info("MdcCmpBillUpgradeServiceImpl upgrade t_im_mdc_productinbill end,count:" + paramsList.size());
			}
		} catch (Exception e) {
			// This is reached by failures in the checks, the join or any batch.
			log.error(e);
			result.setLog(e.toString());
			result.setSuccess(false);
		}
	}

	private void batchExcuteUpdate(DBRoute dbKey, String updateSql, List<Object[]> objects) {
		DB.executeBatch(dbKey, updateSql, objects);
	}
}
