/*
 * Prepares a batch of transform bills for import, then hands the surviving rows to the base save.
 * save runs four steps on the same row list in a fixed order. cacheBaseData checks each bill's
 * inventory org and loads the enabled material inventory records per org. handleRowData, through
 * beforeImportBill, resolves each entry and after-entry material against that cache.
 * cacheBizOperatorData and update4BizOperator then resolve the operator and operator group. Each
 * step can log a failure and remove a bill from the list, and the three map fields stay filled
 * across calls on the same plugin instance.
 */
package kd.scmc.im.opplugin.importop.transform;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * 转换单数据导入插件
 */

public class TransFormBillImportOp extends BatchImportPlugin {

    /**
     * Maps an org number to a map from material number to its bd_materialinventoryinfo record.
     * cacheBaseData fills it and handleRowData only reads it; because it persists across calls,
     * later batches load only numbers not yet cached.
     */
    protected Map<String, Map<String, DynamicObject>> materialDymOrgMap = new HashMap<>(16);
    /**
     * Maps an org number to a single-entry map from the loaded bos_org object to the base-data
     * filter for bd_materialinventoryinfo under that org. An org is added only when its lookup
     * succeeds, so an unknown org number is queried again for every bill that names it.
     */
    private Map<String, Map<DynamicObject, QFilter>> orgAndBaseFilter = new HashMap<>(16);
    /**
     * Keys are "operatorNumber_groupNumber" and the bare operator number. Each value is a
     * one-entry map from the group entry row's pk to the operator group's pk, filled by
     * cache4BizOperator and read by update4BizOperator.
     */
    private Map<String, Map<Object, Object>> bizOperatorMap = new HashMap<>(16);




    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // Each step runs inside a trace span that the try-with-resources block closes even if the
        // step throws.
        try (TraceSpan step = Tracer.create("BillTplImportOp", "cacheBaseData")) {
            cacheBaseData(rowdatas, logger);
        }

        try (TraceSpan step = Tracer.create("BillTplImportOp", "beforeImportBill")) {
            beforeImportBill(rowdatas, logger);

        }

        // The two steps above may have removed every bill; an empty list then returns null without
        // calling super.save.
        if (rowdatas == null || rowdatas.isEmpty()) {
            return null;
        }

        cacheBizOperatorData(rowdatas);
        // These localized labels are used only in the mismatch message logged by
        // update4BizOperator.
        String manageName = ResManager.loadKDString("库管员", "TransFormBillImportOp_0", "scmc-im-opplugin");
        String manageGroupName = ResManager.loadKDString("库管组", "TransFormBillImportOp_1", "scmc-im-opplugin");
        update4BizOperator(rowdatas, "operator", "operatorgroup", logger, manageName, manageGroupName);

        return super.save(rowdatas, logger);

    }

    /**
     * 批量缓存基础资料（物料库存信息）
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected void cacheBaseData(List<ImportBillData> rowdatas, ImportLogger logger) {
        Map<String, Set<Object>> materialNumsMap = new HashMap();
        // An explicit iterator is used so failing bills can be removed while the list is being
        // scanned.
        Iterator<ImportBillData> iterator = rowdatas.iterator();
        // Only enabled inventory records are cached, so a disabled material later counts as not
        // found.
        QFilter materialEnableF = new QFilter("enable", "=", true);

        while (iterator.hasNext()) {
            ImportBillData rowdata = iterator.next();
            JSONObject data = rowdata.getData();
            int index = rowdata.getStartIndex();
            Map<String, Object> orgMap = (Map<String, Object>) data.get(getInvOrgKey());
            String billno = (String) data.get("billno");
            if (orgMap == null) {
                logger.log(index, String.format(ResManager.loadKDString("单据:%s库存组织为空", "BillTplImportOp_0", "scmc-im-opplugin"), billno))
                      .fail();
                iterator.remove();
                continue;
            }
            String orgNum = (String) orgMap.get("number");
            if (StringUtils.isBlank(orgNum)) {
                logger.log(index, String.format(ResManager.loadKDString("单据:%s库存组织为空", "BillTplImportOp_0", "scmc-im-opplugin"), billno))
                      .fail();
                iterator.remove();
                continue;
            }

            Map<String, DynamicObject> materialCacheMap = this.materialDymOrgMap.get(orgNum);
            // The org is looked up once per org number; the org object and its base-data filter
            // are kept for the second pass below.
            if (!orgAndBaseFilter.containsKey(orgNum)) {
                DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
                    "id,number", new QFilter[] {new QFilter("number", "=", orgNum)});
                if (org == null) {
                    logger.log(index,
                        String.format(ResManager.loadKDString("单据:%s库存组织不存在", "BillTplImportOp_9", "scmc-im-opplugin"),
                            billno))
                          .fail();
                    iterator.remove();
                    continue;
                }

                // The filter restricts bd_materialinventoryinfo to the records this org may use,
                // given its id.
                QFilter baseDataFilter =
                    BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", (Long) org.getPkValue());
                Map<DynamicObject, QFilter> orgAndFilter = new HashMap<>();
                orgAndFilter.put(org, baseDataFilter);
                orgAndBaseFilter.put(orgNum, orgAndFilter);

            }

            // A bill without billentry rows keeps its place in the list but adds no material
            // numbers.
            List<Map<String, Object>> listData = (List<Map<String, Object>>) data.get("billentry");
            if (listData == null) {
                continue;
            }
            for (Map<String, Object> row : listData) {
                Map<String, Object> material = (Map<String, Object>) row.get("material");
                if (material == null) {
                    continue;
                }
                String materialNum = (String) material.get("number");
                // Numbers already cached for this org are skipped so repeated calls only load what
                // is new; the after-entity materials below are still checked one by one.
                boolean mainCached = materialCacheMap != null && materialCacheMap.containsKey(materialNum);

                // One number set is kept per org, so bills sharing an org are loaded with a single
                // query.
                Set<Object> materialNums = materialNumsMap.get(orgNum);
                if (materialNums == null) {
                    materialNums = new HashSet<>(16);
                    materialNumsMap.put(orgNum, materialNums);
                }
                if (!mainCached) {
                    materialNums.add(materialNum);
                }

                List<Map<String, Object>> subListData = (List<Map<String, Object>>) row.get("afterentity");
                // A row without an afterentity list has no sub-materials to load.
                if (subListData == null) {
                    continue;
                }
                for (Map<String, Object> subData : subListData) {
                    Map<String, Object> subMaterial = (Map<String, Object>) subData.get("material1");
                    if (subMaterial == null) {
                        continue;
                    }
                    String subMaterialNum = (String) subMaterial.get("number");
                    if (materialCacheMap != null && materialCacheMap.containsKey(subMaterialNum)) {
                        continue;
                    }
                    materialNums.add(subMaterialNum);
                }
            }
        }

        // Second pass: runs one material query and one inventory query per org that collected
        // numbers.
        if (materialNumsMap.size() > 0) {
            Iterator<Entry<String, Set<Object>>> mIterator = materialNumsMap.entrySet().iterator();

            while (mIterator.hasNext()) {
                Entry<String, Set<Object>> next = mIterator.next();
                String orgNum = next.getKey();
                Set<Object> materialNums = next.getValue();

                // Orgs whose lookup failed have no filter entry and are skipped, so no cache entry
                // is created for them.
                Map<DynamicObject, QFilter> orgAndFilter = orgAndBaseFilter.get(orgNum);
                if (orgAndFilter == null) {
                    continue;
                }

                QFilter materialqF = new QFilter("number", "in", materialNums);
                // Resolves the collected numbers to bd_material records; the returned map is keyed
                // by primary key, and those keys become the masterid values for the next query.
                Map<Object, DynamicObject> materials =
                    BusinessDataServiceHelper.loadFromCache("bd_material", "id", materialqF.toArray());

                QFilter materialInfoF = new QFilter("masterid", "in", materials.keySet());
                // The per-org map holds exactly one entry, so the first value is that org's
                // filter.
                QFilter baseDataFilter = orgAndFilter.values().iterator().next();
                materialInfoF = materialInfoF.and(baseDataFilter).and(materialEnableF);
                Map<Object, DynamicObject> materialDymLoad = BusinessDataServiceHelper.loadFromCache(
                    "bd_materialinventoryinfo", "id,masterid", materialInfoF.toArray());

                Map<String, DynamicObject> materialDymMap = this.materialDymOrgMap.get(orgNum);
                if (materialDymMap == null) {
                    materialDymMap = new HashMap();
                    this.materialDymOrgMap.put(orgNum, materialDymMap);
                }
                for (DynamicObject materialDym : materialDymLoad.values()) {
                    // The cache is keyed by the material number read through masterid, so
                    // handleRowData can look records up by the imported number. If two records
                    // share a number, the later one replaces the earlier.
                    materialDymMap.put(materialDym.getString("masterid.number"), materialDym);
                }
            }
        }

    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    protected void beforeImportBill(List<ImportBillData> rowdatas, ImportLogger logger) {
        // handleRowData calls next() itself, so each loop pass consumes exactly one bill.
        Iterator<ImportBillData> iterator = rowdatas.iterator();
        while (iterator.hasNext()) {
            handleRowData(logger, iterator);
        }
    }

    /**
     * 处理数据方法
     *
     * @param logger
     * @param iterator
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected void handleRowData(ImportLogger logger, Iterator<ImportBillData> iterator) {
        // This is the only next() in the method; every remove() below drops exactly this bill.
        ImportBillData rowdata = iterator.next();
        int index = rowdata.getStartIndex();
        JSONObject data = rowdata.getData();
        // Header defaults are written before any check, so a bill that later returns early still
        // gets them.
        initHeadData(data);
        String billno = (String) data.get("billno");
        Map<String, Object> orgMap = (Map<String, Object>) data.get(getInvOrgKey());
        if (orgMap == null) {
            return;
        }
        String orgNum = (String) orgMap.get("number");
        if (StringUtils.isBlank(orgNum)) {
            return;
        }

        // Null means no material was collected for this org, for example when no bill under it had
        // entry rows with a material. The bill is then left as it is.
        Map<String, DynamicObject> materialDymMap = this.materialDymOrgMap.get(orgNum);
        if (materialDymMap == null) {
            return;
        }

        // An empty map means the inventory query matched nothing for the org. Every bill under
        // that org then fails, whichever materials it lists.
        if (materialDymMap.isEmpty()) {
            logger.log(index,
                String.format(ResManager.loadKDString("单据:%s对应组织下导入物料不存在或为不用状态",
                    "BillTplImportOp_12", "scmc-im-opplugin"), billno))
                  .fail();
            iterator.remove();
            return;
        }

        List<Map<String, Object>> listData = (List<Map<String, Object>>) data.get("billentry");
        if (listData == null) {
            return;
        }
        for (Map<String, Object> row : listData) {
            Map<String, Object> material = (Map<String, Object>) row.get("material");
            if (material == null) {
                continue;
            }
            String materialNum = (String) material.get("number");
            DynamicObject materialDym = materialDymMap.get(materialNum);
            // The first unresolved material fails the whole bill and stops processing it.
            if (materialDym == null) {
                logger.log(index, String.format(
                    ResManager.loadKDString("单据:%1s编码为:%2s的物料不存在", "BillTplImportOp_13", "scmc-im-opplugin"), billno,
                    materialNum)).fail();
                iterator.remove();
                return;
            }

            // Disposable materials keep the name given in the import; all others take the master
            // material's name.
            boolean isdisposable = materialDym.getBoolean("masterid.isdisposable");
            if (!isdisposable) {
                row.put("materialname", materialDym.getString("masterid.name"));
            }
            Object auxpty = row.get("auxpty");
            if (auxpty != null) {
                // Only String values are checked, and the limit is on character length: 255 passes
                // and 256 fails the bill.
                Map<String, String> map = (Map<String, String>) auxpty;
                for (Entry<String, String> entries : map.entrySet()) {
                    String key = entries.getKey();
                    Object value = entries.getValue();
                    if (value instanceof String && ((String) value).length() > 255) {
                        logger.log(index, String.format(
                            ResManager.loadKDString("单据:%1s辅助属性%2s值不能超过255个字符", "BillTplImportOp_14", "scmc-im-opplugin"),
                            billno, key)).fail();
                        iterator.remove();
                        return;
                    }

                }
            }

            // The material's id becomes the inventory record's pk, while the master material's pk
            // is stored separately in materialmasterid.
            material.put("id", materialDym.getPkValue());
            DynamicObject materialObj = materialDym.getDynamicObject("masterid");
            row.put("materialmasterid", materialObj.getPkValue());
            List<Map<String, Object>> subListData = (List<Map<String, Object>>) row.get("afterentity");
            if (subListData == null) {
                continue;
            }
            for (Map<String, Object> subData : subListData) {
                Map<String, Object> subMaterial = (Map<String, Object>) subData.get("material1");
                if (subMaterial == null) {
                    continue;
                }
                String subMaterialNum = (String) subMaterial.get("number");
                // After-entity materials are resolved through the same org cache as the main entry
                // material.
                DynamicObject subMaterialDym = materialDymMap.get(subMaterialNum);
                if (subMaterialDym == null) {
                    logger.log(index,
                        String.format(ResManager.loadKDString("单据:%1s编码为:%2s的物料不存在",
                            "BillTplImportOp_13", "scmc-im-opplugin"), billno, subMaterialNum))
                          .fail();
                    iterator.remove();
                    return;
                }

                boolean subIsDisposable = subMaterialDym.getBoolean("masterid.isdisposable");
                if (!subIsDisposable) {
                    subData.put("materialname", subMaterialDym.getString("masterid.name"));
                }

                subMaterial.put("id", subMaterialDym.getPkValue());
                DynamicObject subMaterialObj = subMaterialDym.getDynamicObject("masterid");
                // The after-entry row gets its own master id (materialmasterid1), so the row's
                // materialmasterid set from the main material stays as it is.
                subData.put("materialmasterid1", subMaterialObj.getPkValue());
            }

        }

        // The list was edited in place, so this stores the same list object back under billentry.
        data.put("billentry", listData);

    }

    /**
     * 初始化单据头数据
     *
     * @param data
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected void initHeadData(JSONObject data) {
        // These fixed values replace whatever status and creation type the import file gave.
        data.put("billstatus", "A");
        data.put("billcretype", "1");
    }

    /**
     * 缓存业务员维度数据
     * 
     * @param rowdatas
     */
    @SuppressWarnings("unchecked")
    protected void cacheBizOperatorData(List<ImportBillData> rowdatas) {
        // Sets drop duplicate numbers, so each number appears only once in the query filters.
        Set<Object> bizOperatorNums = new HashSet<>(16);
        Set<Object> bizOperaGrpNumbers = new HashSet<>(16);
        Set<Object> orgNumbers = new HashSet<>(16);
        for (ImportBillData rowdata : rowdatas) {
            JSONObject data = rowdata.getData();
            final Map<String, Object> operator = (Map<String, Object>)data.get("operator");
            // A reference map may name, under importprop, which key holds its identifying value;
            // otherwise "number" is used. For example, {importprop: "name", name: "X"} contributes
            // "X".
            if(operator != null && operator.get((String) operator.getOrDefault("importprop", "number")) != null) {
                bizOperatorNums.add(operator.get((String) operator.getOrDefault("importprop", "number")));
            }

            final Map<String, Object> operatorGroup = (Map<String, Object>)data.get("operatorgroup");
            if(operatorGroup != null && operatorGroup.get((String) operatorGroup.getOrDefault("importprop", "number")) != null) {
                bizOperaGrpNumbers.add(operatorGroup.get((String) operatorGroup.getOrDefault("importprop", "number")));
            }

            // Orgs are read from the "org" key directly, not through getInvOrgKey.
            final Map<String, Object> orgMap = (Map<String, Object>)data.get("org");
            if(orgMap != null && orgMap.get((String) orgMap.getOrDefault("importprop", "number")) != null) {
                orgNumbers.add(orgMap.get((String) orgMap.getOrDefault("importprop", "number")));
            }
        }

        // Every org named by the rows is loaded, and operator groups are cached under each
        // org's base-data filter.
        Map<Object, DynamicObject> orgs =
            BusinessDataServiceHelper.loadFromCache("bos_org", "id", new QFilter("number", "in", orgNumbers).toArray());
        // Every org shares the same bizOperatorMap, so when two orgs produce the same key, the org
        // iterated later wins.
        for (DynamicObject org : orgs.values()) {
            Long orgId = org.getLong("id");
            this.cache4BizOperator(bizOperatorNums, bizOperaGrpNumbers, orgId);
        }

    }

    /**
     * 缓存库管员维度数据
     * 
     * @param bizOperatorNums
     * @param bizOperaGrpNumbers
     * @param orgId
     */
    protected void cache4BizOperator(Set<Object> bizOperatorNums, Set<Object> bizOperaGrpNumbers, Long orgId) {
        // With no operator numbers nothing is cached, and update4BizOperator then only drops
        // operator groups from bills that have no operator.
        if(bizOperatorNums.isEmpty()){
            return;
        }
        // A group matches when one of its entry rows carries a requested operator number and, if
        // any group numbers were imported, its own number is among them.
        QFilter operFilter = new QFilter("entryentity.operatornumber", "in", bizOperatorNums);
        if(!bizOperaGrpNumbers.isEmpty()) {
            operFilter.and("number", "in", bizOperaGrpNumbers);
        }
        QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgId);
        Map<Object, DynamicObject> bizOperatorGrps = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",
            "id,number,createorg,entryentity.id,entryentity.operatornumber", new QFilter[] {operFilter, qFilter});

        for(DynamicObject bizOperatorGrp : bizOperatorGrps.values()) {
            String grpNum = bizOperatorGrp.getString("number");
            DynamicObjectCollection entryentity = bizOperatorGrp.getDynamicObjectCollection("entryentity");
            for(DynamicObject entry : entryentity) {
                String operatorNum = entry.getString("operatornumber");
                // Example: operator "OP1" in group "G1" gives the key "OP1_G1", plus the bare key
                // "OP1".
                String key = operatorNum + "_" + grpNum;
                Map<Object, Object> pkValueMap = new HashMap<Object, Object>(1);
                pkValueMap.put(entry.getPkValue(), bizOperatorGrp.getPkValue());
                bizOperatorMap.put(key, pkValueMap);
                // The bare key is overwritten by each later group holding the same operator, so a
                // bill that names no group resolves to the last such group iterated.
                bizOperatorMap.put(operatorNum, pkValueMap);
            }
        }

    }

    /**
     * 根据俩者的唯一标识进行更新
     * 
     * @param rowdatas
     * @param bizoperator
     * @param bizoperatorgroup
     * @param logger
     */
    @SuppressWarnings("unchecked")
    protected void update4BizOperator(List<ImportBillData> rowdatas, String bizoperator, String bizoperatorgroup, ImportLogger logger, String operatorName, String operatorGroupName) {
        // The field keys and labels are parameters; save passes operator, operatorgroup and the
        // localized labels.
        Iterator<ImportBillData> rowIterator = rowdatas.iterator();
        while(rowIterator.hasNext()){
            ImportBillData rowdata = rowIterator.next();
            JSONObject data = rowdata.getData();
            int startIndex = rowdata.getStartIndex();
            String billNo = (String) data.get("billno");
            Map<String, Object> bizOperator = (Map<String, Object>)data.get(bizoperator);
            Map<String, Object> bizOperatorgroup = (Map<String, Object>)data.get(bizoperatorgroup);
            if(bizOperator != null && bizOperator.get((String) bizOperator.getOrDefault("importprop", "number")) != null){
                String operatorNum = (String) bizOperator.get((String) bizOperator.getOrDefault("importprop", "number"));
                StringBuilder sb = new StringBuilder();
                sb.append(operatorNum);
                Map<String, Object> bizOpergrp = (Map<String, Object>)data.get(bizoperatorgroup);
                // A missing group is replaced by an empty map, so the key lookup below runs
                // without a null check and the map can receive an id.
                bizOpergrp = bizOpergrp == null ? new HashMap<>(1) : bizOpergrp;
                String bizOperGrpNum =
                    (String)bizOpergrp.get((String) bizOpergrp.getOrDefault("importprop", "number"));
                // The group suffix is added only when a group number is present. For example,
                // "OP1" with group "G1" looks up "OP1_G1", while "OP1" alone looks up "OP1".
                if(bizOperGrpNum != null){
                    sb.append("_").append(bizOperGrpNum);
                }
                String key = sb.toString();
                Map<Object, Object> pkValueMap = bizOperatorMap.get(key);
                if(pkValueMap != null) {
                    Iterator<Entry<Object, Object>> iterator = pkValueMap.entrySet().iterator();
                    if(iterator.hasNext()) {
                        Entry<Object, Object> next = iterator.next();
                        // The operator id is set to the pk of the group's entry row, not to a
                        // separate operator record.
                        bizOperator.put("id", next.getKey());
                        // The group id is filled from the cache only when the bill gave no group
                        // (the substituted empty map). An imported group map keeps its own fields.
                        if(bizOpergrp.isEmpty()) {
                            bizOpergrp.put("id", next.getValue());
                            data.put(bizoperatorgroup, bizOpergrp);
                        }
                    }

                }else {
                    // No cached pair for the key: the bill is logged as a mismatch between
                    // operator and group and removed before the base save.
                    logger.log(startIndex,
                        String.format(ResManager.loadKDString("单据:%1s%2s和%3s不匹配",
                            "TransFormBillImportOp_2", "scmc-im-opplugin"), billNo, operatorName, operatorGroupName))
                          .fail();
                    rowIterator.remove();
                }
            }
            else {
                // Without an operator, any imported operator group is dropped from the bill.
                if(bizOperatorgroup != null){
                    data.remove(bizoperatorgroup);
                }
            }
        }
    }


    @Override
    protected boolean isForceBatch() {
        // Delegates unchanged to the base class.
        return super.isForceBatch();
    }

    /**
     * Returns a fixed batch size of 5000 rows.
     */
    protected int getBatchImportSize() {
        return 5000;
    }

    /**
     * The header key holding the inventory org, read by cacheBaseData and handleRowData;
     * subclasses can override it to use another field.
     */
    protected String getInvOrgKey() {
        return "org";
    }
}
