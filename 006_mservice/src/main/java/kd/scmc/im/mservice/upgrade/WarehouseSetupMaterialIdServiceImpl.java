/*
 * Writes each material's master id into the fmaterialmasterid column of two warehouse-setup tables
 * in the scm database, reading the master id from t_bd_materialinvinfo in the sys database. The
 * lookup and the writes sit in different databases, so rows are streamed from each scm table and
 * grouped by material id. Every 1000 collected row ids are flushed through upgradeMatDef, which
 * queries sys for those material ids and batch-updates the rows, and each flush is followed by a
 * commit. The default-warehouse table is scanned first and the strategy entry table second; each
 * table's last partial batch is flushed at the end.
 */
package kd.scmc.im.mservice.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 默认仓库设置和默认仓库存放策略设置升级回写物料主数据主键
 * <p>
 * 默认仓库设置：
 * 升级规则：按t_im_materdefaultwh(默认仓库设置)表的fmaterialid在t_bd_materialinvinfo中查出fmasterid，
 * 按主键(fid)回写到fmaterialmasterid。
 * <p>
 * 默认仓库存放策略设置：t_im_warehousesetup_mater
 * 升级规则：按fmaterialid在t_bd_materialinvinfo中查出fmasterid，按主键（fentryid）回写到fmaterialmasterid。
 * <p>
 * 不同库间JOIN，不能直接DBRout,需要DataSet查出在代码中循环处理。
 * </p>
 */
public class WarehouseSetupMaterialIdServiceImpl implements IUpgradeService {
    /**
     * @param version 补丁版本
     * @param lastVersion 迭代版本
     * @param dbType 数据库标识
     * @param sqlFileName 当前sql文件
     * @return kd.bos.service.upgrade.UpgradeResult 升级返回的结果对象，调用方法<br>
     *         setSuccess 设置升级是否成功 true 成功 false 失败 <br>
     *         setLog 升级过程的描述信息<br>
     *         setErrorInfo 如果升级失败，可以在这里添加失败的错误信息描述 <br>
     *         <br>
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String version, String lastVersion, String dbType,
        String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Maps a material id to the set of t_im_materdefaultwh fid values that reference it; it is
        // cleared after each flush so it only ever holds the current batch.
        Map<Long, Set<Long>> matDefMap = new HashMap<>(16);
        // Same grouping for t_im_warehousesetup_mater, keyed by material id with fentryid values.
        Map<Long, Set<Long>> warHSetMatMap = new HashMap<>(16);
        DBRoute scmRoute = new DBRoute("scm");
        String selectMatDefSql =
            "select fid, fmaterialid  from t_im_materdefaultwh where fmaterialid > 0 ";
        String selectwarehouseSetupSql =
            "select  fentryid,fmaterialid  from t_im_warehousesetup_mater where fmaterialid > 0 ";
        DBRoute sysRoute = new DBRoute("sys");
        // upgradeMatDef appends the parenthesised id list; only Long values are concatenated into
        // it.
        String selectMatSql = "select fid,fmasterid from t_bd_materialinvinfo where fid in ";
        try (TXHandle tx = TX.requiresNew(this.getClass().getName());) {
            DataSet matDefData = DB.queryDataSet(this.getClass().getName(), scmRoute, selectMatDefSql);
            // Counts row ids, not material ids, so a flush happens after 1000 rows even when they
            // share few materials; the IN list therefore never exceeds 1000 distinct material ids.
            Set<Long> updIds = new HashSet<>(1024);
            Set<Long> ids;
            for (Row row : matDefData) {
                Long materialId = row.getLong("fmaterialid");
                Long id = row.getLong("fid");
                ids = matDefMap.get(materialId);
                if (ids == null) {
                    ids = new HashSet<>(16);
                    matDefMap.put(materialId, ids);
                }
                ids.add(id);
                updIds.add(id);
                // Example: after the 1000th fid the map might hold 400 material ids; those 400 go
                // into one IN query, the matching fids are updated, the work is committed, and
                // both collections start empty for the next rows.
                if (updIds.size() >= 1000) {
                    // Passing null for the second map means only the t_im_materdefaultwh update is
                    // built in this call.
                    upgradeMatDef(scmRoute, sysRoute, selectMatSql, matDefMap.keySet(), matDefMap, null);
                    tx.commit();
                    matDefMap.clear();
                    updIds.clear();
                }
            }
            matDefData.close();
            DataSet warehouseSetupData =
                DB.queryDataSet(this.getClass().getName(), scmRoute, selectwarehouseSetupSql);
            Set<Long> updEntryIds = new HashSet<>(1024);
            // Reused from the first scan; reset before grouping the second table.
            ids = null;
            for (Row row : warehouseSetupData) {
                Long materialId = row.getLong("fmaterialid");
                Long entryId = row.getLong("fentryid");
                ids = warHSetMatMap.get(materialId);
                if (ids == null) {
                    ids = new HashSet<>(16);
                    warHSetMatMap.put(materialId, ids);
                }
                ids.add(entryId);
                updEntryIds.add(entryId);
                if (updEntryIds.size() >= 1000) {
                    // Null first map, so only the t_im_warehousesetup_mater update is built.
                    upgradeMatDef(scmRoute, sysRoute, selectMatSql, warHSetMatMap.keySet(), null, warHSetMatMap);
                    tx.commit();
                    updEntryIds.clear();
                    warHSetMatMap.clear();
                }
            }
            warehouseSetupData.close();
            // 回写剩余的数据
            if (!matDefMap.isEmpty()) {
                upgradeMatDef(scmRoute, sysRoute, selectMatSql, matDefMap.keySet(), matDefMap, null);
                tx.commit();
            }
            if (!warHSetMatMap.isEmpty()) {
                upgradeMatDef(scmRoute, sysRoute, selectMatSql, warHSetMatMap.keySet(), null,
                    warHSetMatMap);
                tx.commit();
            }
        }
        // Success is set once the transaction block completes; any exception from the queries or
        // updates propagates out instead of reaching here.
        result.setSuccess(true);
        result.setLog("data update successfully.");
        return result;
    }

    /**
     * Looks up fmasterid for the given material ids in sys and writes it into whichever scm
     * table's map is non-null. Each material row expands to one update per referencing row id; a
     * material id with no row in t_bd_materialinvinfo produces no update, so those rows keep their
     * current fmaterialmasterid.
     */
    private void upgradeMatDef(DBRoute scmRoute, DBRoute sysRoute, String selectMatSql, Set<Long> matInfoIds,
        Map<Long, Set<Long>> matDefMap, Map<Long, Set<Long>> warHSetMatMap) {
        // Builds "... where fid in (a,b,c)", with commas inserted between ids by the counter i.
        StringBuilder sb = new StringBuilder(selectMatSql);
        sb.append("(");
        int i = 0;
        for (Long matInfoId : matInfoIds) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(matInfoId);
            i++;
        }
        sb.append(")");
        DataSet MatInfoData = DB.queryDataSet(this.getClass().getName(), sysRoute, sb.toString());
        List<Object[]> matDefParams = new ArrayList<>(16);
        List<Object[]> warHSetMatParams = new ArrayList<>(16);
        for (Row row : MatInfoData) {
            Long masterId = row.getLong("fmasterid");
            Long mId = row.getLong("fid");
            // Pairs are built as [masterId, rowId] to match the order of the two placeholders in
            // the update statements below.
            if (matDefMap != null && !matDefMap.isEmpty()) {
                Set<Long> matIds = matDefMap.get(mId);
                if (matIds != null && !matIds.isEmpty()) {
                    matIds.forEach(v -> {
                        matDefParams.add(new Object[] {masterId, v});
                    });
                }
            }
            if (warHSetMatMap != null && !warHSetMatMap.isEmpty()) {
                Set<Long> matIds = warHSetMatMap.get(mId);
                if (matIds != null && !matIds.isEmpty()) {
                    matIds.forEach(v -> {
                        warHSetMatParams.add(new Object[] {masterId, v});
                    });
                }
            }
        }
        MatInfoData.close();
        // The batch call is skipped when no material matched.
        if (!matDefParams.isEmpty()) {
            String matDefUpdSql = "update t_im_materdefaultwh set fmaterialmasterid = ? where fid = ?";
            DB.executeBatch(scmRoute, matDefUpdSql, matDefParams);
        }
        if (!warHSetMatParams.isEmpty()) {
            String warehouseSetupUpdSql =
                "update t_im_warehousesetup_mater set fmaterialmasterid = ? where fentryid = ?";
            DB.executeBatch(scmRoute, warehouseSetupUpdSql, warHSetMatParams);
        }
    }

}
