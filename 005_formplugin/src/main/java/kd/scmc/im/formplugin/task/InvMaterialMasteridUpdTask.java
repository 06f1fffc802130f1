/*
 * Scheduled task that fills the material master id on inventory bill entry rows where it is still
 * zero, taking the master id from each row's material inventory info record. execute chooses the
 * entry tables, either from the form ids in the job parameters or from a fixed list, and calls
 * updMaterialMasteridByBill once per table. That method scans the pending rows, batches updates
 * for materials whose master id is already known, and hands the others to updBillEntryMatId. The
 * id map filled by updBillEntryMatId is shared by every table in the run, so later tables reuse
 * earlier lookups.
 */
package kd.scmc.im.formplugin.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 库存单据更新物料主档ID任务<br>
 */
public class InvMaterialMasteridUpdTask extends AbstractTask {

	/**
	 * Entry tables processed when the job parameters carry no form id.
	 */
	private static final String[] billEntryTableNames = new String[] { "t_im_purrecbillentry", "t_im_purinbillentry",
			"t_im_otherinbillentry", "t_im_productinbillentry", "t_im_ospurinbillentry", "t_im_saloutbillentry",
			"t_im_otheroutbillentry", "t_im_mreqbillentry", "t_im_mreqoutbillentry", "t_im_osmreqoutbillentry",
			"t_im_transapplyentry", "t_im_transdirbillentry", "t_im_transinbillentry", "t_im_transoutbillentry",
			"t_im_locationtransentry", "t_im_adjustbillentry", "t_im_adjustbillsubentry", "t_im_assembbillentry",
			"t_im_assembbillsubentry", "t_im_disassembleentry", "t_im_disassemblesubentry", "t_im_initbillentry",
			"t_im_invinspectbillentry" };

	/**
	 * Maps material inventory info id to master id; it lives as long as the task instance and only
	 * grows.
	 */
	private Map<Long, Long> matInfoIdByMatIdMap = new HashMap<>(16);

	@Override
	public void execute(RequestContext context, Map<String, Object> jobparam) throws KDException {

		String formId = (String) jobparam.get("formId");
		DBRoute scmRoute = new DBRoute("scm");
		DBRoute sysRoute = new DBRoute("sys");
		String algoKey = this.getClass().getName();

		if (StringUtils.isNotBlank(formId)) {
			// Form ids may be separated by newlines or spaces; newlines become spaces and the
			// empty tokens left by repeated separators are skipped, so "a\n\nb" splits into a, an
			// empty token and b, and only a and b are processed.
			String[] formIdSpilt = formId.replaceAll("\\n", " ").split(" ");
			for (String split : formIdSpilt) {
				if (StringUtils.isBlank(split)) {
					continue;
				}

				MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(split);

				// Each form's main entry table and its afterentity sub-entry table are both updated
				// when present.
				EntryProp eProp = (EntryProp) dataEntityType.findProperty("billentry");
				if (eProp != null) {
					// The entry type's alias serves as the physical table name in the SQL.
					String alias = eProp.getDynamicCollectionItemPropertyType().getAlias();
					this.updMaterialMasteridByBill(scmRoute, sysRoute, algoKey, alias);
				}
				SubEntryProp subProp = (SubEntryProp) dataEntityType.findProperty("afterentity");
				if (subProp != null) {
					String alias = subProp.getDynamicCollectionItemPropertyType().getAlias();
					this.updMaterialMasteridByBill(scmRoute, sysRoute, algoKey, alias);
				}

			}
		} else {
			for (String billEntryTableName : billEntryTableNames) {
				this.updMaterialMasteridByBill(scmRoute, sysRoute, algoKey, billEntryTableName);
			}
		}

	}

	private void updMaterialMasteridByBill(DBRoute scmRoute, DBRoute sysRoute, String algoKey,
			String billEntryTableName) {
		// Rows whose master id is already set are excluded, so a rerun only touches the rest; a
		// row whose material record is never found stays at zero and is selected again on the next
		// run.
		StringBuilder billSelSqlSb = new StringBuilder("select fentryid,fmaterialid from ");
		billSelSqlSb.append(billEntryTableName)
				.append(" where  fmaterialmasterid = 0 and fmaterialid > 0 " /* 跳过已更新过的分录 */);
		StringBuilder billUpdSqlSb = new StringBuilder("update ");
		billUpdSqlSb.append(billEntryTableName).append(" set fmaterialmasterid = ? where fentryid = ?");
		String billUpdSql = billUpdSqlSb.toString();
		Set<Long> matInfoIds = new HashSet<>(16);
		Map<Long, List<Long>> matIdByEId = new HashMap<>();
		List<Object[]> matParams = new ArrayList<>(16);
		// One new transaction covers the whole table and is committed after each flush, so work is
		// saved in chunks of up to 1000 rows or 1000 distinct material ids.
		try (TXHandle tx = TX.requiresNew(this.getClass().getName());
				DataSet billEntryDatas = DB.queryDataSet(algoKey, scmRoute, billSelSqlSb.toString())) {
			for (Row row : billEntryDatas) {
				Long matInfoId = row.getLong("fmaterialid");
				Long entryId = row.getLong("fentryid");
				Long matId = matInfoIdByMatIdMap.get(matInfoId);
				// A material already in the map goes straight into the update batch without
				// another query.
				if (matId != null) {
					matParams.add(new Object[] { matId, entryId });
					if (matParams.size() >= 1000) {
						DB.executeBatch(scmRoute, billUpdSql, matParams);
						tx.commit();
						matParams.clear();
					}
					continue;
				}
				// Unknown materials are grouped, each material info id collecting the entry ids
				// that wait for it, so one lookup serves all of them.
				List<Long> entryIds = matIdByEId.get(matInfoId);
				if (entryIds == null) {
					entryIds = new ArrayList<>(16);
					matIdByEId.put(matInfoId, entryIds);
				}
				entryIds.add(entryId);
				matInfoIds.add(matInfoId);
				// Once 1000 distinct ids are pending they are resolved and written, which keeps
				// the IN list to at most 1000 values.
				if (matInfoIds.size() >= 1000) {
					this.updBillEntryMatId(scmRoute, sysRoute, algoKey, billUpdSql, matInfoIds, matIdByEId);
					tx.commit();
					matInfoIds.clear();
					matIdByEId.clear();
				}
			}
			// Leftovers below the thresholds are flushed after the scan ends.
			if (!matParams.isEmpty()) {
				DB.executeBatch(scmRoute, billUpdSql, matParams);
				tx.commit();
			}
			if (!matInfoIds.isEmpty()) {
				this.updBillEntryMatId(scmRoute, sysRoute, algoKey, billUpdSql, matInfoIds, matIdByEId);
				tx.commit();
			}
		}
	}

	private void updBillEntryMatId(DBRoute scmRoute, DBRoute sysRoute, String algoKey, String billUpdSql,
			Set<Long> matInfoIds, Map<Long, List<Long>> matIdByEId) {
		// Builds an IN list from the pending ids, so {5, 9} gives "where fid in (5,9)"; both
		// callers pass only a non-empty set, so the list is never empty.
		StringBuilder selectMatSqlSb = new StringBuilder(
				"select fid,fmasterid from t_bd_materialinvinfo where fid in ");
		selectMatSqlSb.append("(");
		int i = 0;
		for (Long matInvInfoId : matInfoIds) {
			if (i > 0) {
				selectMatSqlSb.append(",");
			}
			selectMatSqlSb.append(matInvInfoId);
			i++;
		}
		selectMatSqlSb.append(")");
		List<Object[]> nMatParams = new ArrayList<>(16);
		// The material info table is read on the sys route, while the bill tables are updated on
		// the scm route.
		try (DataSet matInfoDatas = DB.queryDataSet(algoKey, sysRoute, selectMatSqlSb.toString())) {
			for (Row next : matInfoDatas) {
				Long masterid = next.getLong("fmasterid");
				Long pkId = next.getLong("fid");
				List<Long> entryIds = matIdByEId.get(pkId);
				// Every fetched record is put in the map, even one with no waiting rows, so later
				// rows and tables skip the query.
				matInfoIdByMatIdMap.put(pkId, masterid);
				if (entryIds != null && !entryIds.isEmpty()) {
					for (Long entryId : entryIds) {
						nMatParams.add(new Object[] { masterid, entryId });
					}
				}
			}
		}
		if (!nMatParams.isEmpty()) {
			// Only the batch is executed here; committing is left to the caller's transaction.
			DB.executeBatch(scmRoute, billUpdSql, nMatParams);
		}
	}

}
