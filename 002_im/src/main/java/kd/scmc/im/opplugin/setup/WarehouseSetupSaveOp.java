/*
 * Save plugin for warehouse setup bills: it asks for extra fields, registers
 * WarehouseSetupValidator and, before the transaction, loads a material entry map for the saved
 * bills' primary keys through WarehouseSetupHelper. Inside the transaction it fills each material
 * row's master reference from the material chosen on that row. It then passes the bills and the
 * map loaded earlier to the helper to sync default warehouses. beforeExecuteOperationTransaction
 * must therefore run before beginOperationTransaction, or materialEntryMap is still null when it
 * is used.
 */
package kd.scmc.im.opplugin.setup;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scmc.im.business.helper.WarehouseSetupHelper;
import kd.scmc.im.validator.setup.WarehouseSetupValidator;

/**
 * 仓库设置保存插件
 */
public class WarehouseSetupSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Set in beforeExecuteOperationTransaction and read in beginOperationTransaction; it stays
     * null for an empty batch, and syncDefaultWarehouse then receives null.
     */
    private Map<Long, Map<String, Long>> materialEntryMap = null;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The keys added here are loaded onto the data entities, so the validator and the
        // transaction steps can read them.
        List<String> keys = e.getFieldKeys();
        keys.add("operatoruser");
        keys.add("materialnumber");
        keys.add("materialgrpnumber");
        keys.add("seq");
        keys.add("materialnumber");
        keys.add("materialmasterid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new WarehouseSetupValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        if (ObjectUtils.isEmpty(entities)) {
            return;
        }
        materialEntryMap = WarehouseSetupHelper
                .loadMaterialEntryMap(Stream.of(entities).map(DataEntityBase::getPkValue).collect(Collectors.toList()));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        for (DynamicObject warehouseSetup : entities) {
            // Keeps materialmasterid in step with materialnumber: a row with a material gets that
            // material's masterid, and a row without one is cleared, so an old master value does
            // not remain after the material changes.
            DynamicObjectCollection materialEntitys = warehouseSetup.getDynamicObjectCollection("materialentity");
            for (DynamicObject materialEntity : materialEntitys) {
                DynamicObject materialInfo = materialEntity.getDynamicObject("materialnumber");
                if (materialInfo != null) {
                    materialEntity.set("materialmasterid", materialInfo.getDynamicObject("masterid"));
                } else {
                    materialEntity.set("materialmasterid", null);
                }
            }
        }
        // 同步默认仓库
        WarehouseSetupHelper.syncDefaultWarehouse(entities, materialEntryMap, true);
    }
}
