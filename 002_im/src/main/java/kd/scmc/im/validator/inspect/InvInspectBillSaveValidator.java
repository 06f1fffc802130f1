/*
 * For inspection bills pushed from a sales return apply bill, checks that each material's total
 * base quantity matches between the source entries marked for inspection and this bill's entries.
 * checkBaseQty finds the source bills through the BOTP tracker and totals source baseqty per
 * material master id. It then subtracts this bill's baseqty for the same master ids. Every
 * material left with a non-zero balance is reported, named from bd_material.
 */
package kd.scmc.im.validator.inspect;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class InvInspectBillSaveValidator extends AbstractValidator
{
    private static Log logger = LogFactory.getLog(InvInspectBillSaveValidator.class);
    
    @Override
    public void validate()
    {
        for (ExtendedDataEntity dataEntity : this.dataEntities)
        {
            this.checkBaseQty(dataEntity);
        }
    }
    
    private void checkBaseQty(ExtendedDataEntity dataEntity)
    {
        
        DynamicObject targetObj = (DynamicObject) dataEntity.getDataEntity();
        Long id = targetObj.getLong("id");
        String billType = targetObj.getDynamicObjectType().getName();
        
        // Looks up the source bills by this bill's entity name and id; the keys are source entity
        // names and the values are the source bill ids.
        Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills(billType, new Long[] {id});
        
        // With no source bills there is nothing to compare, so the bill passes.
        if(sourceBills.isEmpty())
        {
            return;
        }
        // Only the first entity name the map yields is examined.
        String sourceBillType = sourceBills.keySet().stream().findFirst().get();
        // 不是来源于销售退货申请单
        if (!"sm_returnapply".equals(sourceBillType))
        {
            return;
        }
        HashSet<Long> sourceIdSet = sourceBills.get(sourceBillType);
        
        // Flat query that returns one result row per source entry, with the entry fields aliased
        // to short names.
        DynamicObjectCollection sourceBillEntry = QueryServiceHelper.query(sourceBillType,
            "billentry.id entryid,billentry.materialmasterid materialmasterid,billentry.baseqty baseqty,billentry.qty qty,billentry.isinspect isinspect",
            new QFilter[] {new QFilter("id", "in", sourceIdSet)});
        
        MainEntityType sourceEntityType = MetadataServiceHelper
            .getDataEntityType(sourceBillType);
        Map<Long, BigDecimal> entryQtyMap = new HashMap<>(8);
        for (DynamicObject sourceObj : sourceBillEntry)
        {
            // Entries not flagged isinspect are left out of the totals, so this bill is compared
            // only against quantities that went to inspection.
            if (!sourceObj.getBoolean("isinspect"))
            {
                continue;
            }
            Object material = sourceObj.get("materialmasterid");
            // The material may come back as an object or as a bare id; both reduce to the id used
            // as the map key.
            Object materialId = material instanceof DynamicObject ? (((DynamicObject) material).get("id")) : material;
            BigDecimal mapBaseQty = entryQtyMap.get(materialId);
            BigDecimal baseQty = sourceObj.getBigDecimal("baseqty");
            if (mapBaseQty != null)
            {
                mapBaseQty = mapBaseQty.add(baseQty);
            }
            else
            {
                // The first entry for a material starts its total, with a null baseqty counted as
                // zero.
                mapBaseQty = baseQty == null ? BigDecimal.ZERO :baseQty;
            }
            logger.info("sourceBill:materialId={},mapBaseQty={}, baseQty={}", materialId, mapBaseQty, baseQty);
            // 相同物料的基本数量合计
            entryQtyMap.put((Long) materialId, mapBaseQty);
        }

        DynamicObjectCollection invInspectBillEntry = targetObj
            .getDynamicObjectCollection("billentry");
        
        for (DynamicObject obj : invInspectBillEntry)
        {
            long masterId = obj.getDynamicObject("material").getLong("masterid.id");
            // Rows whose material has no source total are ignored, so extra materials on this bill
            // raise no error.
            BigDecimal mapBaseQty = entryQtyMap.get(masterId);
            if (mapBaseQty != null)
            {
                BigDecimal baseQty = obj.getBigDecimal("baseqty");
                // 基本数量对冲
                entryQtyMap.put(masterId,mapBaseQty.subtract(baseQty));
            }
            logger.info("invInspectBill:materialId={},mapBaseQty={}, baseQty={}，resetQty={}", masterId, mapBaseQty, obj.getBigDecimal("baseqty"),entryQtyMap.get(masterId));

        }
        // Loads name and number for every totalled material, including those that will pass, so
        // each error can name its material.
        QFilter q = new QFilter("id", "in", entryQtyMap.keySet());
        DynamicObject[] materials = BusinessDataServiceHelper.load("bd_material",
                "number, name", new QFilter[] {q});
        Map<Long,DynamicObject> matMap = new HashMap<>(8);
        for(DynamicObject mat : materials)
        {
            matMap.put(mat.getLong("id"),mat);
        }
        for (Map.Entry<Long,BigDecimal> map:entryQtyMap.entrySet())
        {
            BigDecimal baseQty = map.getValue();
            // Any non-zero balance fails. It is positive when this bill holds less than the source
            // and negative when it holds more; a balance of 2 gives one error for that material.
            if(BigDecimal.ZERO.compareTo(baseQty) != 0){
                logger.info("result.error:key={},value={}", map.getKey(), map.getValue());
                String name = matMap.get(map.getKey()).getString("name");
                String number = matMap.get(map.getKey()).getString("number");

                // The placeholders are filled in order: this bill's number, the material name and
                // number, the source entity's display name, then the same name and number again.
                String msg = ResManager.loadKDString("{0} {1} （{2}）基本数量需与{3} {4} （{5}）基本数量相等。",
                        "InvInspectBillSaveValidator_0", "scmc-im-opplugin",
                        targetObj.getString("billno"), name,number,sourceEntityType.getDisplayName().getLocaleValue(), name,number);
                addErrorMessage(dataEntity, msg);
            }
        }
        

    }
    
}
