/*
 * Checks, for every entry of every bill in the batch, that the entry's source manufacturing order
 * and, where one is named, its core bill still exist, and reports each entry that fails. It works
 * in three passes over shared local state: the first pass collects ids from all entries into sets
 * and a per-entity map, the second runs one query per order entity and per core bill entity and
 * gathers the ids found, and the third walks the entries again and tests each against those found
 * ids. Batching means the query count depends on the distinct entity names, not on how many
 * entries there are.
 */
package kd.scmc.im.opplugin.mdc.val;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description   校验分录对应的工单及核心单据是否存在
 */

public class isExeSrcBillValidator extends AbstractValidator {

    private static Log logger = LogFactory.getLog(isExeSrcBillValidator.class);

    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = this.dataEntities;
        Set<Object> manuBillIds = new HashSet(10);
        Set<Object> manuEntryIds = new HashSet(10);
        Set<String> orderEntityNames = new HashSet(2);
        String mainBillEntity = "";
        // key为mainbillentity,value是key为mainbillid  value为set<object>的map ， key为mainbillentryid,value为set<object>的map
        Map<String,Map<String,Set<Object>>> mainEntityAndIds = new HashMap(16);

        // 1、批量获取操作单据的上级单据id
        for (int i = 0; i < dataEntities.length; i++) {
            // Each data entity is one bill being operated on; its "billentry" collection holds the
            // rows checked here.
            DynamicObject omcCmplinBill = dataEntities[i].getDataEntity();
            DynamicObjectCollection billEntry = omcCmplinBill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : billEntry) {
                Object  manuBillId = entry.get("manubillid");
                Object  manuEntryId = entry.get("manuentryid");
                if(manuBillId != null ){
                    manuBillIds.add(manuBillId);
                }
                if(manuEntryId != null){
                    manuEntryIds.add(manuEntryId);
                }
                // 核心单据
                mainBillEntity = entry.getString("mainbillentity");
                // The order entity is chosen per entry, including entries with an empty core bill
                // entity, which map to "om_mftorder". For example, entries naming
                // "pm_om_purorderbill" and "" yield {"pom_mftorder", "om_mftorder"}, so two order
                // queries run.
                orderEntityNames.add("pm_om_purorderbill".equals(mainBillEntity) ? "pom_mftorder" : "om_mftorder");
                // Entries without a core bill entity add nothing to the core map, and the third
                // pass skips their core check.
                if("".equals(mainBillEntity) )
                    continue;
                Object mainBillId = entry.get("mainbillid");
                Object mainBillEntryid = entry.get("mainbillentryid");
                // The first entry for an entity creates its id sets, and a key is stored only when
                // its value is non-null. For example, entries (1, 10) and (2, null) under entity A
                // give {A: {mainBillId: {1, 2}, mainBillEntryId: {10}}}.
                if(mainEntityAndIds.get(mainBillEntity) == null){
                    Set<Object> mainBillIds = new HashSet(10);
                    Set<Object> mainBillEntryIds = new HashSet(10);
                    Map<String,Set<Object>>  billAndEntryIdsMap = new HashMap(16);
                    if(mainBillId != null ){
                        mainBillIds.add(mainBillId);
                        billAndEntryIdsMap.put("mainBillId",mainBillIds);
                    }
                    if(mainBillEntryid != null ){
                        mainBillEntryIds.add(mainBillEntryid);
                        billAndEntryIdsMap.put("mainBillEntryId",mainBillEntryIds);
                    }
                    mainEntityAndIds.put(mainBillEntity,billAndEntryIdsMap);
                }else{
                    Map<String,Set<Object>>  billAndEntryIdsMap = mainEntityAndIds.get(mainBillEntity);
                    if(mainBillId != null ){
                        // If the first entry of this entity had a null mainbillid, no "mainBillId"
                        // set was stored yet, so a new one is created here.
                        Set<Object> mainBillIds = billAndEntryIdsMap.getOrDefault("mainBillId", new HashSet(10));
                        mainBillIds.add(mainBillId);
                        billAndEntryIdsMap.put("mainBillId",mainBillIds);
                    }
                    if(mainBillEntryid != null ){
                        Set<Object> mainBillEntryIds = billAndEntryIdsMap.getOrDefault("mainBillEntryId", new HashSet(10));
                        mainBillEntryIds.add(mainBillEntryid);
                        billAndEntryIdsMap.put("mainBillEntryId",mainBillEntryIds);
                    }
                    mainEntityAndIds.put(mainBillEntity,billAndEntryIdsMap);
                }
            }
        }
        // 2、查询上级单据是否存在
        Set<Object> exsitOrderBillIds = new HashSet(10);
        Set<Object> exsitMainBillIds = new HashSet(10);
        // Each source order entity used by the entries is queried: a core bill entity of
        // "pm_om_purorderbill" maps to "pom_mftorder", any other value to "om_mftorder".
        for (String entityName : orderEntityNames) {
            // The filter pools ids from every entry in the batch: a row matches when its id is in
            // manuBillIds and one of its treeentryentity rows is in manuEntryIds. A bill therefore
            // passes even if the matching entry id came from another bill's entry.
            QFilter orderFilter = (new QFilter("id", "in", manuBillIds));
            orderFilter.and(new QFilter("treeentryentity.id", "in", manuEntryIds));
            DataSet mftOrderDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName,"id",
            new QFilter[]{orderFilter}, (String)null);
            // Found ids from all order entities share one set, so the third pass matches on the
            // bill id alone.
            mftOrderDataSet.forEach((row) -> {
                Object id = row.get("id");
                exsitOrderBillIds.add(id);
            });
        }
        for (Map.Entry<String,Map<String,Set<Object>>> entry : mainEntityAndIds.entrySet()){
            String entityKey = entry.getKey();
            Map<String,Set<Object>> valueMaps = entry.getValue();
            // These are the sets built in the first pass for this entity, keyed by the same
            // literal names used there.
            Set<Object> mainBillIds = valueMaps.get("mainBillId");
            Set<Object> mainBillEntryIds = valueMaps.get("mainBillEntryId");
            // The core bill query follows the same pattern, pairing header ids with "billentry"
            // row ids of the entity named by the entries.
            QFilter qFilter = (new QFilter("id", "in", mainBillIds));
            qFilter.and(new QFilter("billentry.id", "in", mainBillEntryIds));
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityKey,
                    "id", new QFilter[]{qFilter}, (String)null);
            dataSet.forEach((row) -> {
                Object id = row.get("id");
                exsitMainBillIds.add(id);
            });
        }
        // 3、校验数据
        for (int i = 0; i < dataEntities.length; i++) {
            // The third pass rereads the same entries in the same order as the first. Each failed
            // check adds its own error, so one bill can collect several messages.
            DynamicObject omcCmplinBill = dataEntities[i].getDataEntity();
            DynamicObjectCollection billEntry = omcCmplinBill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : billEntry) {
                Object  manuBillId = entry.get("manubillid");
                // The order check applies to every entry, whatever its core bill entity, and
                // matches only on manubillid; manuentryid was used only to narrow the query.
                if(!exsitOrderBillIds.contains(manuBillId)){
                    // The localized message is loaded by key and resource project, and the entry's
                    // seq is substituted for its %s so the user can find the row.
                    addErrorMessage(dataEntities[i],String.format(
                            ResManager.loadKDString("\u7b2c%s\u884c\u5206\u5f55\u4e0d\u5b58\u5728\u5de5\u5355\uff0c\u8bf7\u68c0\u67e5\u5de5\u5355\u662f\u5426\u88ab\u5220\u9664\u3002", "isExeSrcBillValidator_4", "scmc-mm-mdc", new Object[0]), entry.get("seq")));
                }
                Object  mainBillId = entry.get("mainbillid");
                // Ids from every core entity share one set, so a match is found by id alone,
                // whatever entity the entry names; an entry with no core bill entity has no core
                // bill to check, and one with an entity but no mainbillid is always reported.
                if(!"".equals(entry.getString("mainbillentity")) && !exsitMainBillIds.contains(mainBillId)){
                    // This uses a separate resource key from the order message, so the two
                    // failures read differently for the same row.
                    addErrorMessage(dataEntities[i],String.format(
                            ResManager.loadKDString("\u7b2c%s\u884c\u5206\u5f55\u4e0d\u5b58\u5728\u6838\u5fc3\u5355\u636e\uff0c\u8bf7\u68c0\u67e5\u6838\u5fc3\u5355\u636e\u662f\u5426\u88ab\u5220\u9664\u3002", "isExeSrcBillValidator_5", "scmc-mm-mdc", new Object[0]), entry.get("seq")));
                }
            }
        }
    }
}
