/*
 * Checks that each entry's material is allowed in its warehouse's setup, either listed directly or
 * through a shared material group, for bills whose organization has a material-scope parameter
 * other than "0". validate loads that parameter for every org in the batch in one call, then
 * checkMaterial fetches the warehouse setups for the bill's entries and asks isExistMaterial about
 * each row that has a warehouse. isExistMaterial caches each setup's allowed material ids and
 * group ids in two instance maps, while the material's own groups are queried on every call.
 * Failing row numbers are joined into one message whose level comes from the parameter value.
 */
package kd.scmc.im.validator.tpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

public class WarehouseMaterialValidator extends AbstractValidator {


    /**
     * Query name handed to QueryServiceHelper.queryDataSet when reading material groups; it is the
     * class name.
     */
    private final static String algoKey = WarehouseMaterialValidator.class.getName();
    /**
     * Keyed by warehouse-setup pk, holding the material master ids from that setup's
     * materialentity rows; filled together with entryGroup in isExistMaterial and kept for this
     * validator instance's life.
     */
    private Map<Object, List<Object>> entryMaterial = new HashMap<>(16);
    private Map<Object, List<Long>> entryGroup = new HashMap<>(16);

    public void validate() {

        try (TraceSpan span = Tracer.create("WarehouseMaterialValidator", "validate");) {
            // Loaded once for all bills, so the parameter lookup is one batch call rather than one
            // per bill.
            Map<Long, Object> materialScopeMap = getMaterialScopeMap();
            for (ExtendedDataEntity entity : dataEntities) {
                DynamicObject billEntity = entity.getDataEntity();
                DynamicObject org = billEntity.getDynamicObject("org");
                if (org != null) {
                    Long orgId = org.getLong("id");
                    Object param = materialScopeMap.get(orgId);
                    // Bills with no org, no parameter entry or the value "0" skip the check; any
                    // other value reaches checkMaterial, which only adds messages for "1" and "2".
                    if (param != null && !param.equals("0"))
                        checkMaterial(entity, param);
                }

            }
        }
    }

    //获取物料适用范围
    private Map<Long, Object> getMaterialScopeMap() {
        Map<Long, Object> materialScopeMap = new HashMap<>(16);
        Set<Long> orgIds = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject org = bill.getDynamicObject("org");
            if (org != null) {
                // The set removes duplicate org ids, so each org is asked for once.
                orgIds.add(org.getLong("id"));
            }
        }
        Map<String, Map<String, Object>> batchAppParameters = ParameterReader.loadBatchSystemParameterByOrg(null, "=9Q86DR2P+Q", "05", new ArrayList<>(orgIds), 0L);
        if (batchAppParameters == null || batchAppParameters.isEmpty()) {
            return materialScopeMap;
        }
        for (Map.Entry<String, Map<String, Object>> batchAppParameter : batchAppParameters.entrySet()) {
            String orgId = batchAppParameter.getKey();
            Map<String, Object> parameters = batchAppParameter.getValue();
            // Orgs without the key get no map entry, so validate skips their bills just as for
            // "0".
            if (parameters == null || !parameters.containsKey("fmeterialscope")) {
                continue;
            }
            Object materialScope = parameters.get("fmeterialscope");
            // Keys come back as strings and are converted so they match the Long org id that
            // validate looks up.
            materialScopeMap.put(Long.valueOf(orgId), materialScope);
        }
        return materialScopeMap;
    }


    // 根据参数，校验是否仓库用料范围
    private void checkMaterial(ExtendedDataEntity entity, Object param) {
        DynamicObject billEntity = entity.getDataEntity();
        DynamicObjectCollection col = billEntity.getDynamicObjectCollection("billentry");
        Object orgId = billEntity.getDynamicObject("org").get("id");
        String entityName = billEntity.getDataEntityType().getName();
        // Setups keyed by warehouse pk, fetched once for all entries of the bill.
        Map<Long, DynamicObject> whSetupMap = WarehouseHelper.getAllWarehouseSetup((Long) orgId, col, "warehouse", entityName);
        List<String> tips = new ArrayList(16);
        for (int i = 0; i < col.size(); i++) {
            DynamicObject wh = ((DynamicObject) col.get(i)).getDynamicObject("warehouse");
            if (wh != null) {
                // A warehouse with no setup yields null, which isExistMaterial treats as not
                // allowed, so the row is reported.
                DynamicObject warehouseSetup = whSetupMap.get(wh.getPkValue());
                DynamicObject mainMaterial = ((DynamicObject) col.get(i)).getDynamicObject("materialmasterid");
                if (mainMaterial == null) {
                    // Falls back to the material's master reference when the entry has no direct
                    // master field.
                    mainMaterial = ((DynamicObject) col.get(i)).getDynamicObject("material.masterid");
                }
                boolean res = isExistMaterial(warehouseSetup, mainMaterial);
                if (res == false) {
                    // Positions are 1-based, so failures at indexes 0 and 2 produce "1、3" in the
                    // message.
                    tips.add(String.valueOf(i + 1));
                }
            }
        }
        if (tips.size() > 0) {
            ErrorCode errCode = (new InvBillErrorCode()).getERROR_WAREHOUSESET_MATERIAL();
            String msg = String.format(errCode.getMessage(), new Object[]{String.join("、", tips)});

            // Any level other than "1" or "2" adds no message even though rows were checked.
            String level = param.toString();
            if ("2".equals(level)) {
                addMessage(entity, msg, ErrorLevel.Error);
            } else if ("1".equals(level)) {
                addMessage(entity, msg, ErrorLevel.Warning);
            }

        }

        //组装单、拆卸单、调整单的调整后分录仓库也要校验
        boolean isTransBill = (entityName.equals("im_assembbill") || entityName.equals("im_disassemblebill") || entityName.equals("im_adjustbill"));
        //调整单分录增行可以不选仓库
        if (isTransBill) {
            // A fresh list, so the second message names only failures found in the sub-rows.
            tips = new ArrayList(16);
            for (int i = 0; i < col.size(); i++) {
                DynamicObjectCollection afterEntry = ((DynamicObject) col.get(i)).getDynamicObjectCollection("afterentity");
                for (DynamicObject entry : afterEntry) {
                    DynamicObject wh = entry.getDynamicObject("warehouse1");
                    if (CommonUtils.isNull(wh)) continue;


                    DynamicObject warehouseSetup = whSetupMap.get(wh.getPkValue());
                    DynamicObject mainMaterial = entry.getDynamicObject("materialmasterid1");
                    if (mainMaterial == null) {
                        mainMaterial = entry.getDynamicObject("material1.masterid");
                    }
                    boolean res = isExistMaterial(warehouseSetup, mainMaterial);
                    if (res == false) {
                        // The number recorded is the parent billentry position, not the sub-row's.
                        tips.add(String.valueOf(i + 1));
                    }

                }
            }
            if (tips.size() > 0) {
                ErrorCode errCode = (new InvBillErrorCode()).getERROR_WAREHOUSESET_MATERIAL();
                String msg = String.format(errCode.getMessage(), new Object[]{String.join("、", tips)});
                String level = param.toString();
                if ("2".equals(level)) {
                    addMessage(entity, msg, ErrorLevel.Error);
                } else if ("1".equals(level)) {
                    addMessage(entity, msg, ErrorLevel.Warning);
                }

            }
        }
    }


    /**
     * Returns true when the material pk is in the setup's material list or any of the material's
     * groups is in the setup's group list; a null setup or null material returns false.
     */
    private boolean isExistMaterial(DynamicObject warehouseSetup, DynamicObject key) {
        if (null == warehouseSetup || null == key) {
            return false;
        }

        Object pkValue = warehouseSetup.getPkValue();
        Object materialPk = key.getPkValue();
        // Both maps are filled in the same step, so a setup seen once is never re-read from its
        // materialentity rows.
        if (!entryMaterial.containsKey(pkValue) && !entryGroup.containsKey(pkValue)) {
            DynamicObjectCollection uCol = warehouseSetup.getDynamicObjectCollection("materialentity");
            List<Object> materialList = new ArrayList<>(16);
            List<Long> groupList = new ArrayList<>(16);
            for (DynamicObject obj : uCol) {
                DynamicObject material = obj.getDynamicObject("materialmasterid");
                DynamicObject whSet = obj.getDynamicObject("materialgrpnumber");

                if (material != null) {
                    Object materialId = material.getPkValue();
                    materialList.add(materialId);
                }

                if (whSet != null) {
                    Long groupId = whSet.getLong("id");
                    groupList.add(groupId);
                }
            }
            // Stored even when empty, so a setup with no rows is cached as allowing nothing.
            entryMaterial.put(pkValue, materialList);
            entryGroup.put(pkValue, groupList);
        }


        List<Object> materialIds = entryMaterial.get(pkValue);
        // A direct hit returns before any database query is made.
        if (materialIds != null && materialIds.contains(materialPk)) {
            return true;
        }

        List<Long> materialGroupIds = entryGroup.get(pkValue);
        // Runs a query on every call that misses the direct list, including repeated calls for the
        // same material.
        List<Long> materialGroupids = getMaterialGroupIdsByMaterialInv(key);
        if (materialGroupIds != null) {
            // Example: setup groups [10, 20] and material groups [20, 30] intersect to [20],
            // giving true; a material in no group yields an empty list and false.
            List<Long> sameGroupIds = materialGroupids.stream().filter(materialGroupIds::contains).collect(Collectors.toList());
            return !sameGroupIds.isEmpty();
        }
        return false;
    }

    /**
     * Reads bd_materialgroupdetail rows whose material equals the key's masterid.id and collects
     * each row's group.id; a material in several groups yields several ids.
     */
    private List<Long> getMaterialGroupIdsByMaterialInv(DynamicObject key) {
        List<Long> materialGroupIds = new ArrayList<>(16);
        Long masterId = (Long) key.get("masterid.id");
        QFilter materialFilter = new QFilter("material", "=", masterId);
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(algoKey, "bd_materialgroupdetail", "group.id", materialFilter.toArray(), null)) {
            while (queryDataSet.hasNext()) {
                Row next = queryDataSet.next();
                Long groupId = next.getLong("group.id");
                materialGroupIds.add(groupId);
            }
        }
        return materialGroupIds;
    }
}
