/*
 * Validates default-warehouse setup rows before save, running three checks on each data entity.
 * The checks are: exactly one of material and material group is set, the chosen default warehouse
 * appears in the organisation's warehouse setup, and any default location sits under that
 * warehouse with location management enabled. Failures are added as error messages, not thrown, so
 * one entity can collect messages from all three checks. The entryLocation cache is shared across
 * every entity that one validator instance processes.
 */
package kd.scmc.im.validator.setup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.WarehouseHelper;

/**
 * 描述: 默认仓库验证器
 */
public class DefaultWarehouseSaveValidator extends AbstractValidator {

    /**
     * Resource project key used in every ResManager.loadKDString call here, so all messages
     * resolve from the same resource set.
     */
    private static final String SCMC_IM_OPPLUGIN = "scmc-im-opplugin";

    /**
     * Maps a warehouse primary key to the set of its location ids. validateLocation fills it
     * lazily and it is never cleared, so a warehouse repeated across rows of a batch is loaded
     * only once.
     */
    private Map<Object, Set<Object>> entryLocation = new HashMap<>();

    @Override
    public void validate() {

        try (TraceSpan span = Tracer.create("DefaultWarehouseSaveValidator", "validate")) {

            // The three checks do not depend on each other's outcome; an error in the material
            // check does not stop the warehouse or location checks for the same entity.
            for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
                this.validateMaterial(extendedDataEntity);
                this.validateWarehouse(extendedDataEntity);
                this.validateLocation(extendedDataEntity);
            }

        }

    }

    /**
     * @param extendedDataEntity 默认仓库分录行
     */
    private void validateWarehouse(ExtendedDataEntity extendedDataEntity) {
        DynamicObject bill = extendedDataEntity.getDataEntity();
        // Requires the org field to be filled, since its id is read without a null check.
        Object orgId = ((DynamicObject) bill.get("org")).get("id");
        // The single bill is wrapped in a collection to match the helper's signature, so the setup
        // lookup runs once per entity.
        DynamicObjectCollection col = new DynamicObjectCollection();
        col.add(bill);
        Map<Long, DynamicObject> whSetupMap = WarehouseHelper.getAllWarehouseSetup((Long) orgId, col, "defaultwarehouse");
        DynamicObject warehouse = bill.getDynamicObject("defaultwarehouse");

        if (warehouse == null) {
            return;
        }

        // Membership is decided by primary key against the keys of the setup map for this
        // organisation.
        boolean contains = whSetupMap.containsKey(warehouse.getPkValue());

        if (!contains) {
            String message = ResManager.loadKDString("默认仓库不在仓库设置中。", "DefaultWarehouseSaveValidator_2",
                SCMC_IM_OPPLUGIN, new Object[0]);
            this.addMessage(extendedDataEntity, message, ErrorLevel.Error);
        }

    }

    /**
     * @param extendedDataEntity 默认仓库分录行
     */
    private void validateMaterial(ExtendedDataEntity extendedDataEntity) {
        DynamicObject bill = extendedDataEntity.getDataEntity();
        DynamicObject materiel = bill.getDynamicObject("materialnumber");

        DynamicObject materielGrp = bill.getDynamicObject("materialgrpnumber");
        // Exactly one of the two references must be filled. An entity with both empty and an
        // entity with both filled each get one error.
        if (null == materiel && null == materielGrp) {
            String message =
                    ResManager.loadKDString("物料、物料分类不可同时为空。", "DefaultWarehouseSaveValidator_0", SCMC_IM_OPPLUGIN, new Object[0]);
            this.addMessage(extendedDataEntity, message, ErrorLevel.Error);
            return;
        }

        if (null != materiel && null != materielGrp) {
            String message = ResManager.loadKDString("物料、物料分类不可同时存在。", "DefaultWarehouseSaveValidator_1",
                SCMC_IM_OPPLUGIN, new Object[0]);
            this.addMessage(extendedDataEntity, message, ErrorLevel.Error);
        }
    }

    /**
     * @param extendedDataEntity 默认仓位分录行
     */
    private void validateLocation(ExtendedDataEntity extendedDataEntity) {
        DynamicObject bill = extendedDataEntity.getDataEntity();
        DynamicObject warehouse = bill.getDynamicObject("defaultwarehouse");
        // With no warehouse or no location there is nothing to cross-check here. Whether the
        // warehouse is in the setup is handled by validateWarehouse.
        if (null == warehouse) {
            return;
        }
        String warehouseNum = warehouse.getString("number");
        boolean isOpenLocation = warehouse.getBoolean("isopenlocation");
        DynamicObject defaultLocation = bill.getDynamicObject("defaultlocation");
        if (null == defaultLocation) {
            return;
        }

        // A location on a warehouse without location management is reported on its own, and the
        // membership check below is skipped for that row.
        if (!isOpenLocation) {
            String message = ResManager.loadKDString("默认仓库{0}未启用仓位管理，请检查后重新引入。", "DefaultWarehouseSaveValidator_3",
                SCMC_IM_OPPLUGIN, warehouseNum);
            this.addMessage(extendedDataEntity, message, ErrorLevel.Error);
            return;
        }

        // 判断检查的仓位表体 是否存在所属仓库（数据源）的映射匹配 start
        Object whId = warehouse.getPkValue();
        // The first time a warehouse is seen, its location ids are loaded and stored as a HashSet
        // for constant-time lookups. For example, three rows on the same warehouse cause one
        // getLocationIds call.
        if (!entryLocation.containsKey(whId)) {
            List<Long> locationIdList = WarehouseHelper.getLocationIds(whId);
            Set<Object> locationIds = new HashSet<>(locationIdList);
            entryLocation.put(whId, locationIds);
        }

        // The set was built from Long ids, so a match needs a Long primary key of equal value.
        Object checkLocationId = defaultLocation.getPkValue();
        Set<Object> locationIds = entryLocation.get(whId);
        // 如果所属仓库的仓位没有匹配上，说明仓位表体设置的仓位不是所属仓库底下的，给出提示
        if (!locationIds.contains(checkLocationId)) {
            String message = ResManager.loadKDString("默认仓位不在默认仓库下。", "DefaultWarehouseSaveValidator_6", SCMC_IM_OPPLUGIN, new Object[0]);
            this.addMessage(extendedDataEntity, message, ErrorLevel.Error);
        }

    }

}
