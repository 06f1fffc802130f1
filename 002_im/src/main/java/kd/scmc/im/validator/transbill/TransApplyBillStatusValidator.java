/*
 * Rejects bills whose first entry names an im_transapply source bill with status "D", skipping
 * virtual bills. validate groups the bills by source bill id. It then loads all those source bills
 * in one cached query reading only id and billstatus, and adds an error naming the bill number to
 * each bill mapped to a matching source. preparePropertys adds the two entry fields the source is
 * read from.
 */
package kd.scmc.im.validator.transbill;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 校验来源调拨申请单是否已经关闭
 */
public class TransApplyBillStatusValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        // Adds the source fields so they are loaded on the entries before validate reads them.
        Set<String> set = super.preparePropertys();
        set.add("mainbillid");
        set.add("mainbillentity");
        return set;
    }

    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = getDataEntities();

        Map<Object, Set<ExtendedDataEntity>> srcIdToEntityMapping = new HashMap<>(dataEntities.length);

        // 需要校验的ID存放集合
        HashSet<Object> mainBillIds = new HashSet<>(dataEntities.length);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            Object isVirtualBill = dataEntity.getValue("isvirtualbill");
            // A missing value counts as not virtual.
            if (isVirtualBill != null && (boolean) isVirtualBill) {
                // 虚单不校验
                continue;
            }
            DynamicObjectCollection entries = dataEntity.getDataEntity().getDynamicObjectCollection("billentry");
            if (entries == null || entries.size() == 0) {
                continue;
            }
            // Only the first entry's source fields are read, so each bill is matched to at most
            // one source bill.
            DynamicObject entry = entries.get(0);
            String mainBillEntity = entry.getString("mainbillentity");
            Object mainBillId = entry.get("mainbillid");
            // 主单ID有，且主单实体是调拨申请
            if (mainBillId != null && "im_transapply".equals(mainBillEntity)) {
                // 存放调拨申请单ID对应的单据实体
                Set<ExtendedDataEntity> set = srcIdToEntityMapping.computeIfAbsent(mainBillId,
                        key -> new HashSet<>());
                set.add(dataEntity);
                mainBillIds.add(mainBillId);
            }
        }

        // 查询调拨申请单,获取调拨申请单的单据状态
        Map<Object, DynamicObject> transApplyBillMap = BusinessDataServiceHelper.loadFromCache("im_transapply",
                "id,billstatus",
                new QFilter("id", "in", mainBillIds).toArray());

        // Bills whose source is not returned by the query get no message.
        for (Map.Entry<Object, DynamicObject> objectEntry : transApplyBillMap.entrySet()) {
            // 调拨申请单ID
            Object srcBillId = objectEntry.getKey();
            // 调拨申请单单据状态
            DynamicObject bill = objectEntry.getValue();
            Object billStatus = bill.get("billstatus");
            // Any status other than "D" passes.
            if (!"D".equals(billStatus)) {
                continue;
            }
            // 对应的单据
            Set<ExtendedDataEntity> extendedDataEntities = srcIdToEntityMapping.get(srcBillId);
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                Object billNo = dataEntity.get("billno");
                // %1$s in the resource text is replaced by the bill number.
                String msg = String.format(
                        ResManager.loadKDString("单据编号 %1$s,来源的调拨申请单已关闭，请反关闭后操作。",
                                "TransApplyBillStatusValidator_0", "scmc-im-opplugin",
                                new Object[0]),
                        billNo);
                addErrorMessage(extendedDataEntity, msg);
            }
        }
    }
}
