/*
 * Rejects a query price record whose operation field does not name an operation of the inventory
 * bill it selects. For each record, the selected bill's number is used as the entity key to fetch
 * that entity's operation metadata. The "key" values of that metadata are gathered into a set and
 * tested against the entered operation. A record with no bill selected passes unchecked.
 */
package kd.scmc.im.validator.calcost;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @description 查价保存前校验
 */
public class QueryPriceSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            checkOperation(dataEntity);
        }
    }

    // 校验填写的操作是否为所选库存单据的操作
    private void checkOperation(ExtendedDataEntity dataEntity) {
        Set<String> opKeys = new HashSet<>(16);
        String operationNum = dataEntity.getDataEntity().getString("operation");// 操作
        DynamicObject imBill = dataEntity.getDataEntity().getDynamicObject("imbill");// 库存单据
        if (imBill == null) {
            return;
        }
        String imBillNum = imBill.getString("number");
        // Each map in the list describes one operation; only its "key" value is used.
        List<Map<String, Object>> operations = EntityMetadataCache.getDataEntityOperate(imBillNum);
        for (Map<String, Object> operation : operations) {
            String opKey = (String) operation.get("key");
            opKeys.add(opKey);
        }
        if (!opKeys.contains(operationNum)) {
            this.addErrorMessage(dataEntity,
                    ResManager.loadKDString("请按要求填写“调用服务的操作”。", "QueryPriceSaveValidator_0",
                            "scmc-im-opplugin", new Object[0]));
        }
    }
}
