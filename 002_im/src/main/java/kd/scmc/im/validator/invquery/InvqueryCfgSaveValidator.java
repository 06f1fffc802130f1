/*
 * Checks an inventory query configuration on save and adds error messages to each entity that
 * breaks a rule. Four checks run in turn on every entity: plugin parameters, field mappings,
 * returned fields and outbound rules. Three of the checks walk the rows of "entryentity". Errors
 * only accumulate, so a single entity can collect messages from all four checks.
 */
package kd.scmc.im.validator.invquery;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.im.consts.InvqueryCfgConst;

public class InvqueryCfgSaveValidator extends AbstractValidator {
    
    @Override
    public void validate() {
        // No check stops the loop early, so each entity is checked by all four methods even after
        // an earlier one has failed.
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            this.validSettingParam(extendedDataEntity);
            this.validMappingField(extendedDataEntity);
            this.validReturnField(extendedDataEntity);
            this.validOutRule(extendedDataEntity);
        }
    }
    
    /**
     * 校验返回字段是否存在回填到单据头的库存字段
     * @param extendedDataEntity
     */
    private void validReturnField(ExtendedDataEntity extendedDataEntity) {
        DynamicObject invCfg = extendedDataEntity.getDataEntity();
        DynamicObjectCollection entries = invCfg.getDynamicObjectCollection("entryentity");
        for(DynamicObject entry : entries){
            String returnCol = entry.getString("returncol");
            String returnColNo = entry.getString("returncolno");
            // A column name with no "." is taken as a bill-header field; names with a dot are left
            // alone.
            if (StringUtils.isNotEmpty(returnCol) && !returnCol.contains(".")) { //单据头字段
                Boolean update = entry.getBoolean("update");
                // Only rows that are both header fields and marked "update" are rejected; a header
                // field without "update" passes.
                if (update) {
                    // The row's column number fills the {0} placeholder through loadKDString's own
                    // arguments.
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("关联返回单据字段【{0}】映射配置错误，不允许将库存字段返回单据头。", "InvqueryCfgSaveValidator_10",
                            "scmc-im-opplugin", new Object[] { returnColNo }));
                }
            }
        }
    }
    
    /**
     * 验证插件参数 
     * @param extendedDataEntity
     */
    private void validSettingParam(ExtendedDataEntity extendedDataEntity) {
        DynamicObject invCfg = extendedDataEntity.getDataEntity();
        
        String dealType = invCfg.getString("dealtype");
        String actionId = invCfg.getString("actionid");
        String pluginName = invCfg.getString("pluginname");
        // Both values are required only for the "plugindeal" type, and each blank value adds its
        // own error, so one entity can get both messages.
        if ("plugindeal".equals(dealType)) {
            if (StringUtils.isBlank(pluginName)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请录入插件全名。",
                        "InvqueryCfgSaveValidator_0", "scmc-im-opplugin", new Object[] {}));
            }
            if (StringUtils.isBlank(actionId)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请录入关闭回调参数。",
                        "InvqueryCfgSaveValidator_1", "scmc-im-opplugin", new Object[] {}));
            }
        }
    }
    
    /**
     * 校验字段映射是否存在回填或匹配到单据头的库存字段
     * @param extendedDataEntity
     */
    private void validMappingField(ExtendedDataEntity extendedDataEntity) {
        DynamicObject invCfg = extendedDataEntity.getDataEntity();
        DynamicObjectCollection entries = invCfg.getDynamicObjectCollection("entryentity");
        for(DynamicObject entry : entries){
            String srcbillcol = entry.getString("srcbillcol");
            String srcbillcolNo = entry.getString("srcbillcolno");
            if (StringUtils.isNotEmpty(srcbillcol) && !srcbillcol.contains(".")) { //单据头字段
                Boolean update = entry.getBoolean("update");
                Boolean match = entry.getBoolean("match");
                // Either flag is enough: a header field that is only matched is rejected just like
                // one that is only written back.
                if (update || match) { //回填/匹配字段
                    // This message uses a %s placeholder, filled by String.format after the
                    // resource is loaded.
                    this.addErrorMessage(extendedDataEntity,
                            String.format(ResManager.loadKDString("【%s】字段映射配置错误，不允许将库存字段返回单据头。", "InvqueryCfgSaveValidator_3",
                                    "scmc-im-opplugin", new Object[] {}), srcbillcolNo));
                }
            }
        }
    }
    
    /**
     * 校验出库规则配置是否合理
     * @param data
     */
    private void validOutRule(ExtendedDataEntity data) {
        DynamicObject invCfg = data.getDataEntity();
        String useType = invCfg.getString("usetype");
        // Outbound-rule checks run only when usetype is "B"; every other value, including null,
        // passes at once.
        if (!"B".equals(useType)) {
            return;
        }
        DynamicObjectCollection entries = invCfg.getDynamicObjectCollection("entryentity");
        List<String> qtyFields = new ArrayList<>(9);
        boolean isConfigMaterial = false, isConfigInvOrg = false;
        for(DynamicObject entry : entries){
            String invaccCol = entry.getString("invacccol");
            // Rows are classed by the inventory field they map to: material, org, or one of the
            // outbound-rule quantity fields.
            if ("material".equals(invaccCol)) {
                isConfigMaterial = true;
                // Material must be both a query condition and returned to the bill; missing either
                // flag adds the same error.
                if (!entry.getBoolean("qfilter")  //查询条件不选
                        || !entry.getBoolean("update")) //返回单据不选
                {
                    addErrorMessage(data, ResManager.loadKDString("“物料”字段必须设为“查询条件”及“返回单据”。",
                            "InvqueryCfgSaveValidator_4", "scmc-im-opplugin", new Object[] {}));
                }
            } else if ("org".equals(invaccCol)) {
                isConfigInvOrg = true;
                if (!entry.getBoolean("qfilter")) { //查询条件不选
                    addErrorMessage(data, ResManager.loadKDString("“库存组织”字段必须设为“查询条件”。",
                            "InvqueryCfgSaveValidator_5", "scmc-im-opplugin", new Object[] {}));
                }
            } else if (InvqueryCfgConst.OUTRULEQTYFIELDS.contains(invaccCol)) {
                // Each matching row is recorded, so the same quantity field mapped twice counts as
                // two.
                qtyFields.add(invaccCol);
            }
            
            // 不能同时勾选查询条件和优先出库
            if (entry.getBoolean("qfilter") && entry.getBoolean("fristout")) {
                addErrorMessage(data,
                        String.format(ResManager.loadKDString("第%s行，不允许同时设置为“查询条件”与“优先出库”。",
                                "InvqueryCfgSaveValidator_6", "scmc-im-opplugin", new Object[] {}),
                                entry.getInt("seq")));
            }
        }
        
        // If several rows map material, each is checked on its own, and this error appears only
        // when none maps it.
        if (!isConfigMaterial) {
            addErrorMessage(data, ResManager.loadKDString("请配置“物料”字段。",
                    "InvqueryCfgSaveValidator_7", "scmc-im-opplugin", new Object[] {}));
        }
        
        if (!isConfigInvOrg) {
            addErrorMessage(data, ResManager.loadKDString("请配置“库存组织”字段。",
                    "InvqueryCfgSaveValidator_8", "scmc-im-opplugin", new Object[] {}));
        }
        
        // Exactly one quantity mapping is allowed: for example, zero rows or two rows both give
        // this error.
        if (qtyFields.size() != 1) {
            addErrorMessage(data, ResManager.loadKDString("库存单位数量字段映射有且只能设置‘可用量、库存量’其中1个。",
                    "InvqueryCfgSaveValidator_9", "scmc-im-opplugin", new Object[] {}));
        }
    }
}
