/*
 * On save of default-warehouse settings, this registers DefaultWarehouseSaveValidator and copies
 * each setting's material master ID. It then updates the im_warehousesetup bills loaded for the
 * same org and warehouse pairs. A setting's material, or else its material group, is appended to
 * that bill's materialentity unless the entry already holds it. All loaded setup bills are then
 * saved. Settings whose org and warehouse pair has no setup bill are left unchanged.
 */
package kd.scmc.im.opplugin.setup;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.validator.setup.DefaultWarehouseSaveValidator;

import org.apache.commons.collections4.map.MultiKeyMap;
import org.apache.commons.lang3.ObjectUtils;

/**
 * <p>默认仓库设置，保存操作插件。</p>
 *
 */
public class DefaultWarehouseSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new DefaultWarehouseSaveValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // org, defaultwarehouse and materialgrpnumber are also read later but are not added here.
        e.getFieldKeys().add("materialnumber");
        e.getFieldKeys().add("materialmasterid");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        
        // Clearing materialmasterid when no material is chosen stops an earlier value from being
        // saved with a setting that now holds only a material group.
        for (DynamicObject data : entities) {
        	DynamicObject materialInfo = data.getDynamicObject("materialnumber");
        	if (materialInfo != null) {
        		data.set("materialmasterid", materialInfo.getDynamicObject("masterid"));
        	} else {
        		data.set("materialmasterid", null);
        	}
        }

        // 生成仓库配置
        generateWarehouseSetup(entities);
    }

    /**
     * 生成仓库设置单据
     *
     * @param entities 默认仓库设置单据动态对象
     */
    private void generateWarehouseSetup(DynamicObject[] entities) {
        // 构造仓库设置单筛选条件
        Map<Long, Set<Long>> orgWarehouseIdMap = Arrays.stream(entities).collect(Collectors.toMap(entity -> getPkId(entity.getDynamicObject("org")), entity -> Collections.singleton(getPkId(entity.getDynamicObject("defaultwarehouse"))), (list1, list2) -> {
            // singleton sets are immutable, so the merge builds a new HashSet. Example: settings
            // (org 1, warehouse 10) and (org 1, warehouse 20) merge into {1: {10, 20}}.
            Set<Long> set = new HashSet<>();
            set.addAll(list1);
            set.addAll(list2);
            return set;
        }));
        QFilter qFilter = getOrgWarehouseFilter(orgWarehouseIdMap);

        // Only the listed fields are loaded. These are the fields read below and written back by
        // the save.
        DynamicObject[] warehouseSetupDyms = BusinessDataServiceHelper.load(
                "im_warehousesetup",
                "org,warehouse,materialentity.materialgrpnumber,materialentity.materialnumber,materialentity.materialmasterid",
                qFilter.toArray());

        // If no setup bill exists for any of the pairs, there is nothing to append and nothing to
        // save.
        if (ObjectUtils.isEmpty(warehouseSetupDyms)) {
            return;
        }

        // The first map is keyed by (org, warehouse). The other two are keyed by (org, warehouse,
        // material or group ID). Their "1" value is only a presence marker; containsKey is all
        // that is asked of them.
        MultiKeyMap<Long, DynamicObject> warehouseSetupMap = new MultiKeyMap<>();
        MultiKeyMap<Long, String> materielWarehouseSetupMap = new MultiKeyMap<>();
        MultiKeyMap<Long, String> materielgrpWarehouseSetupMap = new MultiKeyMap<>();

        for (DynamicObject warehouseSetupDym : warehouseSetupDyms) {
            Long orgId = getPkId(warehouseSetupDym.getDynamicObject("org"));
            Long warehouseId = getPkId(warehouseSetupDym.getDynamicObject("warehouse"));
            // 生成仓库处理映射
            warehouseSetupMap.put(orgId, warehouseId, warehouseSetupDym);
            // 生成物料、物料分组映射
            DynamicObjectCollection entryRows = warehouseSetupDym.getDynamicObjectCollection("materialentity");
            // These record the materials and groups already in each setup bill's entry, so they
            // are not added twice.
            for (DynamicObject entryRow : entryRows) {
            	DynamicObject materielDym = entryRow.getDynamicObject("materialnumber");
                if (null != materielDym) {
                	materielWarehouseSetupMap.put(orgId, warehouseId, getPkId(materielDym), "1");
                }
            	DynamicObject materielGrpDym = entryRow.getDynamicObject("materialgrpnumber");
            	if (null != materielGrpDym) {
            		materielgrpWarehouseSetupMap.put(orgId, warehouseId, getPkId(materielGrpDym), "1");
            	}
            }
        }

        for (DynamicObject entity : entities) {
            Long orgId = getPkId(entity.getDynamicObject("org"));
            Long warehouseId = getPkId(entity.getDynamicObject("defaultwarehouse"));
            Long materialId = getPkId(entity.getDynamicObject("materialnumber"));
            Long materialGrpId = getPkId(entity.getDynamicObject("materialgrpnumber"));
            // 查询仓库设置单
            DynamicObject warehouseSetup = (DynamicObject) warehouseSetupMap.get(orgId, warehouseId);
            if (null != warehouseSetup) {
            	// 判断当前组织和仓库是否有重复的物料或物料分组配置
                if (null != materialId && materielWarehouseSetupMap.containsKey(orgId, warehouseId, materialId)) {
                    continue;
                }
                if (null != materialGrpId && materielgrpWarehouseSetupMap.containsKey(orgId, warehouseId, materialGrpId)) {
                    continue;
                }
                // 创建仓库物料或物料分组关联
                DynamicObjectCollection collection = warehouseSetup.getDynamicObjectCollection("materialentity");
                DynamicObject newRow = collection.addNew();
                // 保存物料，默认仓库设置新增物料时，不关联物料分组
                if (null != materialId) {
                	// A new object with only its id set serves as the reference stored in the row.
                	DynamicObject materialDym = BusinessDataServiceHelper.newDynamicObject("bd_materialinventoryinfo");
                	materialDym.set("id", materialId);
                	newRow.set("materialnumber", materialDym);
                	newRow.set("materialmasterid", entity.getDynamicObject("materialmasterid"));
                // 保存物料分组
                } else if (null != materialGrpId) {
                	DynamicObject dym = BusinessDataServiceHelper.newDynamicObject("bd_materialgroup");
                	dym.set("id", materialGrpId);
                	newRow.set("materialgrpnumber", dym);
                }
            }
        }

        if (ObjectUtils.isEmpty(warehouseSetupDyms)) {
            return;
        }
        // 保存仓库物料或物料分组
        SaveServiceHelper.save(warehouseSetupDyms);
    }

    /**
     * 根据组织仓库映射信息，获取筛选的QFilter对象
     *
     * @param orgWarehouseMap 组织+仓库映射
     * @return 组织+仓库的QFilter对象
     */
    private static QFilter getOrgWarehouseFilter(Map<Long,Set<Long>> orgWarehouseMap) {
        // The always-false seed "1 = 2" lets each pair be ORed on. Example: {1: {10, 20}, 2: {30}}
        // gives (1=2) OR (warehouse in (10, 20) AND org=1) OR (warehouse in (30) AND org=2).
        QFilter orgWarehouseFilters = new QFilter("1", "=", 2);

        for (Map.Entry<Long,Set<Long>> entry : orgWarehouseMap.entrySet()){
            QFilter orgf = new QFilter("org.id", "=", entry.getKey());
            QFilter orgWarehousef = new QFilter("warehouse.id", "in", entry.getValue().toArray());
            orgWarehousef.and(orgf);
            orgWarehouseFilters.or(orgWarehousef);
        }
        return orgWarehouseFilters;
    }

    /**
     * 获取对象主键ID的值
     * @param obj Long ID、DynamicObject数据包
     * @return Long ID
     */
    private Long getPkId(Object obj) {
        // Null input, or any type other than DynamicObject or Long, yields null, and the callers
        // check for null. The primary key is cast straight to Long.
        if (obj instanceof DynamicObject) {
            return (Long) ((DynamicObject) obj).getPkValue();
        } else if (obj instanceof Long) {
            return (Long) obj;
        }
        return null;
    }
}
