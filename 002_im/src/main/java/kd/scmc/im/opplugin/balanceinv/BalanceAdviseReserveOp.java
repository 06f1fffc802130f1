/*
 * Handles reservations for im_balanceinv_advice bills when they are saved. Before the transaction,
 * it compares each incoming entry's baseqty with the stored value and releases all reservations of
 * any bill that changed. The ids of changed bills whose advicetype is neither A nor F go into the
 * field modifiedMatIds. After the transaction, bills of type A have their not-yet-reserved entries
 * reserved against pm_requirapplybill source rows through the mscommon ReserveService. The
 * recorded bills are then re-reserved automatically, and their reservation records are repointed
 * to the source bill. The field carries state from the begin hook to the end hook, so both must
 * run in that order on the same instance.
 */
package kd.scmc.im.opplugin.balanceinv;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.reserve.mservice.ReserveService;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;
import kd.scmc.im.utils.InvAdviceReserveRelease;

/**
 * 功能描述：存货状况调整单 保存<br>
 *<br>
 */
public class BalanceAdviseReserveOp extends AbstractOperationServicePlugIn {

    /**
     * Source entity number, used both as the reserve source type and when reading source bill
     * numbers and row sequences.
     */
    public static final String PM_REQUIRAPPLYBILL = "pm_requirapplybill";

    private static Log logger = LogFactory.getLog(BalanceAdviseReserveOp.class);

    /**
     * Holds advice bill ids, not material ids. It is written in beginOperationTransaction and read
     * in endOperationTransaction.
     */
    private List<Long> modifiedMatIds = new ArrayList<>();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // advicetype is loaded because both transaction hooks filter bills on it.
        e.getFieldKeys().add("advicetype");// 调整类型
    }

    /**
     * 数量有修改的单据先释放预留，并记录需要重新预留的单据
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        List<Long> qtyModifiedBillIds = getQtyModifiedBillIds(bills);
        // Bills with id 0 are never looked up, so they never appear in the stored-quantity result
        // and are not released here.
        List<DynamicObject> billList = Arrays.stream(bills).filter(bill -> qtyModifiedBillIds.contains(bill.getLong("id"))).collect(Collectors.toList());
        if (billList != null && !billList.isEmpty()) {
            // 释放当前单据的所有预留
            InvAdviceReserveRelease.releaseReservation(billList);

            // Types A and F are left out of automatic re-reservation. Type A bills are reserved
            // against their source in endOperationTransaction instead.
            modifiedMatIds = billList.stream().filter(bill -> {
                String adviceType = bill.getString("advicetype");
                return !"A".equals(adviceType) && !"F".equals(adviceType);
            }).map(bill -> bill.getLong("id")).collect(Collectors.toList());
        }
    }


    /**
     * 获取数量修改的单据
     */
    private List<Long> getQtyModifiedBillIds(DynamicObject[] bills) {
        // An id of 0 means the bill is not stored yet, so it has no earlier quantities to compare
        // with.
        Map<Long, DynamicObject> billMap = Arrays.stream(bills).filter(bill -> bill.getLong("id") != 0L).collect(Collectors.toMap(bill -> bill.getLong("id"), bill -> bill));

        String selector = "id,entryentity.id,entryentity.baseqty";
        QFilter filter = new QFilter("id", "in", billMap.keySet());
        // The result is flattened to one row per stored entry, each row carrying the bill id,
        // entry id and baseqty.
        DynamicObjectCollection oldBills = QueryServiceHelper.query("im_balanceinv_advice", selector, filter.toArray());

        List<Long> qtyModifiedBillIds = new ArrayList<>();
        if(oldBills == null) {
            return  qtyModifiedBillIds;
        }
        // Maps each stored entry id to its stored base quantity.
        Map<Long, BigDecimal> entryBaseQtyMap = oldBills.stream().collect(
                Collectors.toMap(bill -> bill.getLong("entryentity.id"), bill -> bill.getBigDecimal("entryentity.baseqty")));

        for (DynamicObject bill : oldBills) {
            // The stored row is swapped for the incoming bill with the same id, so the entries
            // checked below carry the new quantities.
            bill = billMap.get(bill.getLong("id"));
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entries) {
                BigDecimal newBaseQty = entry.getBigDecimal("baseqty");
                BigDecimal oldBaseQty = entryBaseQtyMap.get(entry.getLong("id"));
                // An entry id with no stored quantity, such as a newly added row, counts as a
                // change. compareTo ignores scale, so 10 and 10.00 are equal, while stored 10
                // against new 8 marks the bill. One differing entry is enough, hence the break.
                if(oldBaseQty == null || oldBaseQty.compareTo(newBaseQty) != 0) {
                    qtyModifiedBillIds.add(bill.getLong("id"));
                    break;
                }
            }
        }
        return  qtyModifiedBillIds;
    }

    /**
     * 调整类型为 A 的单据预留源单，数量有修改的单据重新自动预留
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();

        // Ids of all saved bills of type A go to reservePreIn. That method queries the database
        // again and skips entries that already have reservation records.
        Set<Long> adviseIdSet = Arrays.stream(dataEntities)
                .filter(data -> data.getString("advicetype").equals("A")).
                        map(data -> data.getLong("id")).collect(Collectors.toSet());
        // 新增
        reservePreIn(adviseIdSet);

        if(modifiedMatIds != null && !modifiedMatIds.isEmpty()) {
            // 数量有修改的单据重新自动预留
            List<Object> adviceIds = new ArrayList<>();
            adviceIds.addAll(modifiedMatIds);
            // Automatic reservation runs only for the bills recorded in the begin hook. Success
            // leads to rewriting their reservation records; failure throws the service's message.
            OperationResult result = ReserveService.autoReserveByIds("im_balanceinv_advice", adviceIds);
            if(result.isSuccess()) {
                updateReservationRecord(dataEntities, modifiedMatIds);
            }else {
                throw new KDBizException(result.getMessage());
            }
        }
    }

    /**
     * 将预留记录的单据信息改为源单（pm_requirapplybill）的信息
     */
    private void updateReservationRecord(DynamicObject[] dataEntities, List<Long> modifiedIds) {
        List<Long> billIdList = new ArrayList<>(dataEntities.length);
        List<Long> entryIdList = new ArrayList<>(dataEntities.length);
        Map<Long, DynamicObject> adviceEntryMap = new HashMap<>(dataEntities.length);
        // Only bills in modifiedIds are gathered. Their entries are indexed by id so the demand
        // and inventory organizations can be read for each entry later.
        for (DynamicObject adviseInfo : dataEntities) {
            long id = adviseInfo.getLong("id");
            if(modifiedIds.contains(id)) {
                billIdList.add(id);
                DynamicObjectCollection entries = adviseInfo.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entries) {
                    entryIdList.add(entry.getLong("id"));
                    adviceEntryMap.put(entry.getLong("id"), entry);
                }
            }
        }
        //  key -> 当前分录的ID
        Map<Long, Map<String, Object>> entrySourceInfo = BalanceInvExecuteHelper.getEntryBFRowIdMap("im_balanceinv_advice","entryentity",billIdList,entryIdList);

        // entrySourceInfo is keyed by the advice entry id. Each value supplies the source bill
        // "id", the source "entryid" and "tarbillid", which is the advice bill id.
        List<Object[]> paramList = new ArrayList<>(entrySourceInfo.size());
        if (!entrySourceInfo.isEmpty()) {
            Set<Object> sourceEntryIds = new HashSet<>(entrySourceInfo.size());
            for (Map<String, Object> sourceInfo : entrySourceInfo.values()) {
                // All source entry ids are collected so a single query can fetch every source bill
                // number and row sequence.
                sourceEntryIds.add(sourceInfo.get("entryid"));
            }
            String billType = PM_REQUIRAPPLYBILL;
            QFilter qFilter = new QFilter("billentry.id", "in", sourceEntryIds);
            DynamicObjectCollection sourceInfos = QueryServiceHelper.query(billType, "billentry.id,billno,billentry.seq",
                    qFilter.toArray());
            // Maps each source entry id to its row, which supplies billno and billentry.seq.
            Map<Long, DynamicObject> sourceObjMap = sourceInfos.stream()
                    .collect(Collectors.toMap(info -> info.getLong("billentry.id"), info -> info));
            // 更新参数：[源单类型,源单ID,源单行ID,源单编号,源单行号,需求组织,库存组织,当前单据ID,当前分录ID]
            for (Map.Entry<Long, Map<String, Object>> entrySourceEntry : entrySourceInfo.entrySet()) {
                // The slot order matches the SQL placeholders: seven SET values, then the advice
                // bill id and advice entry id used in the WHERE clause.
                Object[] param = new Object[9];
                Long tarEntryId = entrySourceEntry.getKey();
                Map<String, Object> sourceInfoMap = entrySourceEntry.getValue();
                param[0] = billType;
                param[1] = sourceInfoMap.get("id");
                Long entryId = (Long) sourceInfoMap.get("entryid");
                param[2] = entryId;
                DynamicObject sourceEntry = sourceObjMap.get(entryId);
                param[3] = sourceEntry.get("billno");
                param[4] = sourceEntry.get("billentry.seq");
                DynamicObject adviceEntry = adviceEntryMap.get(tarEntryId);
                // A missing demand organization or inventory organization is written as 0.
                param[5] = adviceEntry.getDynamicObject("demandorg") == null ? Long.valueOf(0L) : adviceEntry.getDynamicObject("demandorg").getPkValue();
                param[6] = adviceEntry.getDynamicObject("invorg") == null ? Long.valueOf(0L) : adviceEntry.getDynamicObject("invorg").getPkValue();
                param[7] = sourceInfoMap.get("tarbillid");
                param[8] = tarEntryId;
                paramList.add(param);
            }
        }
        if (!paramList.isEmpty()) {
            StringBuilder sql = new StringBuilder(100);
            // Only reservation records currently keyed to this advice bill and entry are
            // rewritten. Their bill reference is changed to the source bill row.
            sql.append(" UPDATE T_MSMOD_RESERVERECORD SET ").append("F_BILL_OBJ_ID = ?, ")
                    .append("F_BILL_ID = ?, ").append("F_BILLENTRY_ID = ?, ").append("F_BILL_NO = ?, ")
                    .append("F_BILLENTRY_SEQ = ?, ").append("F_R_SALE_ORG = ?,").append("F_R_INVORG = ?")
                    .append(" WHERE F_BILL_ID = ?")
                    .append(" AND F_BILLENTRY_ID = ?");
            // The route key comes from the msmod_reserve_record metadata, so the update runs
            // against the database that holds that entity.
            String dbRouteKey = MetadataServiceHelper.getDataEntityType("msmod_reserve_record").getDBRouteKey();
            // The same statement runs once per parameter row in a single batch.
            DB.executeBatch(DBRoute.of(dbRouteKey), sql.toString(), paramList);
        }

    }


    /**
     * 存货状况调整单 预留 源单（pm_requirapplybill）
     */
    private void reservePreIn(Set<Long> adviseIdSet) {
        if (adviseIdSet == null || adviseIdSet.isEmpty()) {
            return;
        }

        //过滤掉已经有预留的存货状况调整单分录
        QFilter filter = new QFilter("bal_id", "in", adviseIdSet);
        // Existing reservation records for these advice bills; their bal_entryid values mark
        // entries that are already reserved.
        DynamicObjectCollection reservedAdvise = QueryServiceHelper.query("msmod_reserve_record", "bal_entryid", filter.toArray());
        Set<Long> reservedEntryIds = reservedAdvise.stream().map(adviseInfo -> adviseInfo.getLong("bal_entryid")).collect(Collectors.toSet());

        // Type A is checked again in the query. Reserved entries are excluded only when there are
        // any, since an empty "not in" list is not added.
        filter = new QFilter("id", "in", adviseIdSet)
                .and("advicetype", "=", "A");
        if(reservedEntryIds != null && !reservedEntryIds.isEmpty()) {
            filter = filter.and(new QFilter("entryentity.id", "not in", reservedEntryIds));
        }

        StringBuilder selectorBuilder = new StringBuilder();
        //单据ID,分录ID,物料,基本数量
        selectorBuilder.append("id,entryentity.id,entryentity.material,entryentity.baseqty");
        // The query passes this class name as its first argument and an empty order-by string.
        DynamicObjectCollection adviseCol = QueryServiceHelper.query(this.getClass().getName(),"im_balanceinv_advice", selectorBuilder.toString(), filter.toArray(), "");
        if (adviseCol == null || adviseCol.isEmpty()) {
            return;
        }

        // Maps each advice entry id to its flattened row, from which the material, quantity and
        // ids are read.
        Map<Long, DynamicObject> entry2ObjMap = new HashMap<>();
        for (DynamicObject adviseInfo : adviseCol) {
            entry2ObjMap.put(adviseInfo.getLong("entryentity.id"), adviseInfo);
        }

        List<Long> billIdList = new ArrayList<>(adviseCol.size());
        List<Long> entryIdList = new ArrayList<>(adviseCol.size());

        for (DynamicObject adviseInfo : adviseCol) {
            billIdList.add(adviseInfo.getLong("id"));
            entryIdList.add(adviseInfo.getLong("entryentity.id"));
        }

        // Returns source row information keyed by advice entry id. Only entries present in this
        // map produce a reserve parameter.
        Map<Long, Map<String, Object>> entryIdSoueceMap = BalanceInvExecuteHelper.getEntryBFRowIdMap(
                "im_balanceinv_advice","entryentity",billIdList,entryIdList);

        List<Map<String, Object>> reserveParamList = new ArrayList<>(adviseCol.size());
        for (Map.Entry<Long,Map<String, Object>> entryIdEntry : entryIdSoueceMap.entrySet()){
            DynamicObject adviseInfo = entry2ObjMap.get(entryIdEntry.getKey());
            Map<String, Object> entryInfoMap = entryIdEntry.getValue();
            Map<String, Object> paramMap = this.getReserveParam(adviseInfo, entryInfoMap);

            reserveParamList.add(paramMap);
        }


        if (!reserveParamList.isEmpty()) {
            Map reserveResult = invokeReserveService("pm_requirapplybill", reserveParamList);
            // Only an explicit false counts as failure. A result without a "success" key does not
            // throw.
            if (Boolean.FALSE.equals(reserveResult.get("success"))) {
                StringBuilder stepErrorMsg = new StringBuilder();
                stepErrorMsg.append(ResManager.loadKDString("预留失败：", "BalanceAdviseSaveOp_0", "scmc-im-business", new Object[0])).append("scmc-im-opplugin");
                stepErrorMsg.append(reserveResult.get("errMsg")).append("\n");
                throw new KDBizException(stepErrorMsg.toString());
            }

        }

    }

    /**
     * Calls reserveBatchFree on the mpscmm mscommon ReserveService with the advice entity number,
     * the given source entity, false and the parameter list. The JSON string it returns is parsed
     * into a Map, and both the request and the reply are logged.
     */
    private Map invokeReserveService(String entityNum, List<Map<String, Object>> reserveParamList) {
        logger.info("传递给预留接口参数为：" + reserveParamList);
        String resultJson = (String) DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "ReserveService", "reserveBatchFree", new Object[]{"im_balanceinv_advice", entityNum, false, reserveParamList});

        logger.info("给预留接口返回结果为：" + resultJson);
        Map reserveResult = (Map) SerializationUtils.fromJsonString(resultJson, Map.class);
        return reserveResult;
    }

    /**
     * Builds one reservation request. billId, billEntryId and billEntrySeq come from the source
     * row, invId and invEntryId from the advice row, and baseQty is the advice entry's base
     * quantity. qty and qty2nd are zero, org is 0 and isPredict is true. The initial capacity
     * matches the eleven keys put.
     */
    private Map<String, Object> getReserveParam(DynamicObject adviseInfo, Map<String, Object> sourceInfoMap) {
        Map<String, Object> paramMap = new HashMap<>(11);
        Object billId = sourceInfoMap.get("id");
        Object entryId = sourceInfoMap.get("entryid");
        Object seq = sourceInfoMap.get("seq");

        paramMap.put("billId", billId);
        paramMap.put("billEntryId", entryId);
        paramMap.put("billEntrySeq", seq);
        paramMap.put("invId", adviseInfo.get("id"));
        paramMap.put("invEntryId", adviseInfo.get("entryentity.id"));
        paramMap.put("baseQty", adviseInfo.get("entryentity.baseqty"));
        paramMap.put("qty", BigDecimal.ZERO);
        paramMap.put("qty2nd", BigDecimal.ZERO);
        paramMap.put("org", 0L);
        paramMap.put("material", adviseInfo.get("entryentity.material"));
        paramMap.put("isPredict", true);
        return paramMap;
    }

}
