/*
 * Validates inventory schemes on save. This runs inside onAddValidators, which checks each scheme
 * and throws at once instead of registering a validator, so the first failure aborts the whole
 * save. When inbound or outbound update is ticked, the matching type and status entries must both
 * be non-empty, and every type row needs a type, an owner type and a keeper type. Finally, the
 * related business-type rows must not repeat a business type.
 */
package kd.scmc.im.opplugin.setup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.sbd.utils.StringUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.exception.KDBizException;

/**
 * @description 库存事务保存校验
 */
public class InvSchemeSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        DynamicObject[] entities = e.getDataEntities();
        for (DynamicObject entity : entities) {
            // 勾选入库、出库更新时服务端必录校验
            boolean isInvTypeNotEmpty;
            boolean isInvStatusNotEmpty;
            boolean isAllNotEmpty;
            // The inbound rules apply only when inbound update is ticked.
            if (entity.getBoolean("isinupdate")) {
                isInvTypeNotEmpty = entity.getDynamicObjectCollection("invtypeentry").size() != 0;
                isInvStatusNotEmpty = entity.getDynamicObjectCollection("invstatusentry").size() != 0;
                isAllNotEmpty = isInvStatusNotEmpty && isInvTypeNotEmpty;
                // For status entries only non-emptiness is checked; their rows are not inspected
                // one by one.
                if (!isAllNotEmpty) {
                    throw new KDBizException(ResManager.loadKDString("入库库存类型、入库货主类型、入库保管者类型、入库库存状态必须要同时有值。", "InvSchemeSaveOp_0", "scmc-im-opplugin", new Object[0]));
                }
                DynamicObjectCollection invTypeEntryS = entity.getDynamicObjectCollection("invtypeentry");
                for ( DynamicObject invTypeEntry : invTypeEntryS ){
                    DynamicObject invType = invTypeEntry.getDynamicObject("invtype");
                    String ownerType1 = invTypeEntry.getString("ownertype1");
                    String keeperType1 = invTypeEntry.getString("keepertype1");
                    // StringUtils.isNotEmpty treats both null and "" as missing, so either one
                    // fails the row.
                    isAllNotEmpty = invType != null && StringUtils.isNotEmpty(ownerType1) && StringUtils.isNotEmpty(keeperType1);
                    if (!isAllNotEmpty) {
                        throw new KDBizException(ResManager.loadKDString("入库库存类型、入库货主类型、入库保管者类型、入库库存状态必须要同时有值。", "InvSchemeSaveOp_0", "scmc-im-opplugin", new Object[0]));
                    }
                }

            }
            // The outbound check is independent of the inbound one, so a scheme with both flags
            // set must pass both.
            if (entity.getBoolean("isoutupdate")) {
                boolean isOutInvTypeNotEmpty = entity.getDynamicObjectCollection("outinvtypeentry").size() != 0;
                boolean isOutInvStatusNotEmpty = entity.getDynamicObjectCollection("outinvstatusentry").size() != 0;
                isAllNotEmpty = isOutInvTypeNotEmpty && isOutInvStatusNotEmpty;
                if (!isAllNotEmpty) {
                    throw new KDBizException(ResManager.loadKDString("出库库存类型、出库货主类型、出库保管者类型、出库库存状态必须要同时有值。", "InvSchemeSaveOp_1", "scmc-im-opplugin", new Object[0]));
                }
                DynamicObjectCollection outInvTypeEntryS = entity.getDynamicObjectCollection("outinvtypeentry");
                for ( DynamicObject outInvTypeEntry : outInvTypeEntryS ){
                    DynamicObject outInvType = outInvTypeEntry.getDynamicObject("outinvtype");
                    String outOwnerType1 = outInvTypeEntry.getString("outownertype1");
                    String outKeeperType1 = outInvTypeEntry.getString("outkeepertype1");
                    isAllNotEmpty = outInvType != null && StringUtils.isNotEmpty(outOwnerType1) && StringUtils.isNotEmpty(outKeeperType1);
                    if (!isAllNotEmpty) {
                        throw new KDBizException(ResManager.loadKDString("出库库存类型、出库货主类型、出库保管者类型、出库库存状态必须要同时有值。", "InvSchemeSaveOp_1", "scmc-im-opplugin", new Object[0]));
                    }
                }
            }
            // 关联业务类型不能有重复的业务类型
            checkReptOfBiztype(entity);
        }
    }

    /**
     *  关联业务类型不能有重复的业务类型
     *
     * @param entity 库存事务数据包
     */
    private void checkReptOfBiztype(DynamicObject entity){
        DynamicObjectCollection bitypeEntry = entity.getDynamicObjectCollection("bitypeentry");
        Long bitypeId = null;
        // The lists hold repeats of one ID, so a size above 1 means a second row with the same
        // business type. Example: rows with biztype IDs 7, 8 and 7 throw on the third row. Null
        // rows are skipped.
        Map<Long, List<Long>> bitypeIdToCount = new HashMap<>(10);

        for (DynamicObject bitype : bitypeEntry){
            if (bitype == null) {
                continue;
            }
            bitypeId = bitype.getLong("biztype.id");
            if (!bitypeIdToCount.containsKey(bitypeId)){
                bitypeIdToCount.put(bitypeId, new ArrayList<>(10));
            }
            List<Long> invTypeIdCount = bitypeIdToCount.get(bitypeId);
            invTypeIdCount.add(bitypeId);
            if (invTypeIdCount.size() > 1) {
                throw new KDBizException(ResManager.loadKDString("关联业务类型维护重复，请检查。", "InvSchemeSaveOp_2", "scmc-im-opplugin", new Object[0]));
            }
        }
    }
}
