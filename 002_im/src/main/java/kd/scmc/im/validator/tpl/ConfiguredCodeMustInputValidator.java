/*
 * Checks configuration numbers on each bill's entry rows and on their split sub-entries. For a row
 * whose material master has configproperties equal to CONFIGURABLE, a missing configuration number
 * is an error. Any configuration number given must point to the same material master as the row.
 * The same two rules apply to afterentity rows, using material1 and configuredcode1, when the row
 * type defines that sub-entry. Messages carry 1-based row numbers and the entries' display names.
 */
package kd.scmc.im.validator.tpl;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scmc.im.business.helper.MetaDataHelper;

/**
 * 配置号必填检验、配置号物料匹配检验
 *
 */
public class ConfiguredCodeMustInputValidator extends AbstractValidator {
    private static final String CONFIGPROPERTIES = "configproperties";
    /**
     * This is compared as a string with equals on the constant, so a null configproperties value
     * never matches.
     */
    private static final String CONFIGURABLE = "2";

    /**
     * Adds the configuration-number and track-number fields of entries and sub-entries to the
     * properties loaded before validation, so they are present on the data entities read below.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> set = super.preparePropertys();
        set.add("configuredcode");
        set.add("tracknumber");
        set.add("configuredcode1");
        set.add("tracknumber1");
        return set;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : this.getDataEntities()) {//提交的单据
            this.checkConfiguredCodeAndTrackNum(entity);//校验配置号
        }
    }

    /**
     * Checking does not stop at the first problem. Every row and sub-row adds its own messages, so
     * one bill can collect several errors.
     */
    private void checkConfiguredCodeAndTrackNum(ExtendedDataEntity entity) {
        DynamicObject billEntity = entity.getDataEntity();
        DynamicObjectCollection col = billEntity.getDynamicObjectCollection("billentry");
        // A bill with no entry rows, or a null entry collection, passes without messages.
        if (col == null || col.isEmpty()) {
            return;
        }
        // The entry type's display name, in the current locale, is used in messages instead of the
        // field key.
        String entryName = col.getDynamicObjectType().getDisplayName().getLocaleValue();
        for (int i = 0; i < col.size(); i++) {
            DynamicObject row = col.get(i);
            DynamicObject materialInvInfo = row.getDynamicObject("material");
            if (materialInvInfo != null) {
                // Both rules compare against the material master (masterid), not against the
                // inventory-info record held by the row.
                DynamicObject material = materialInvInfo.getDynamicObject("masterid");
                if (material != null) {
                    //“物料”行校验
                    String configProperties = material.getString(CONFIGPROPERTIES);
                    DynamicObject configuredCode = row.getDynamicObject("configuredcode");
                    if (CONFIGURABLE.equals(configProperties)
                            && null == configuredCode) {
                        // Row numbers are i + 1, so messages count from 1. For example, the third
                        // row (i = 2) is reported as row 3.
                        addMessage(entity, String.format(ResManager.loadKDString("第%1s行%2s的物料配置属性为配置件，配置号不允许为空。",
                                "ConfiguredCodeMustInputValidator_13", "scmc-im-opplugin", new Object[0]), i + 1, entryName), ErrorLevel.Error);
                    }
                    if (configuredCode != null) {
                        DynamicObject configCodeMaterial = configuredCode.getDynamicObject("material");
                        Object materialPkValue = material.getPkValue();
                        // Compares the primary key of the row's material master with the key of
                        // the material referenced by the configuration number. Only equal keys
                        // pass.
                        if (materialPkValue.equals(configCodeMaterial.getPkValue()) == false) {
                            addMessage(entity, String.format(ResManager.loadKDString("第%1s行%2s的配置号‘%3s’与单据物料‘%4s’不匹配，请检查后重新提交。",
                                            "ConfiguredCodeMustInputValidator_12", "scmc-im-opplugin", new Object[0]),
                                    i + 1, entryName, configuredCode.get("number"), material.get("number")), ErrorLevel.Error);
                        }
                    }
                    //“拆零”子分录校验
                    Boolean containAfterEntity =
                            MetaDataHelper.isExistField(row.getDataEntityType(), "afterentity");
                    // The field check comes first because not every entry type defines
                    // afterentity. Without it, sub-entry checking is skipped.
                    if (containAfterEntity) {
                        DynamicObjectCollection afterEntries = row.getDynamicObjectCollection("afterentity");
                        // The sub-entry's display name is read once per row and is reused in both
                        // sub-row messages.
                        String subEntryName = afterEntries.getDynamicObjectType().getDisplayName().getLocaleValue();
                        int size = afterEntries.size();
                        for (int j = 0; j < size; j++) {
                            DynamicObject afterEntry = afterEntries.get(j);
                            DynamicObject afterMaterialInvInfo = afterEntry.getDynamicObject("material1");
                            if (afterMaterialInvInfo != null) {
                                DynamicObject afterMaterial = afterMaterialInvInfo.getDynamicObject("masterid");
                                if (afterMaterial != null) {
                                    String afterConfigProperties = afterMaterial.getString(CONFIGPROPERTIES);
                                    DynamicObject afterConfiguredcode = afterEntry.getDynamicObject("configuredcode1");
                                    if (CONFIGURABLE.equals(afterConfigProperties)
                                            && null == afterConfiguredcode) {
                                        // Sub-row messages give both positions. For example,
                                        // parent i = 0 and sub-row j = 1 are printed as row 1 and
                                        // row 2.
                                        addMessage(entity, String.format(ResManager.loadKDString("第%1s行%2s对应的第%3s行%4s的物料配置属性为配置件，配置号不允许为空。",
                                                        "ConfiguredCodeMustInputValidator_10", "scmc-im-opplugin", new Object[0]),
                                                i + 1, entryName, j + 1, subEntryName), ErrorLevel.Error);
                                    }
                                    if (afterConfiguredcode != null) {
                                        DynamicObject configCodeMaterial = afterConfiguredcode.getDynamicObject("material");
                                        Object materialPkValue = afterMaterial.getPkValue();
                                        if (materialPkValue.equals(configCodeMaterial.getPkValue()) == false) {
                                            addMessage(entity, String.format(ResManager.loadKDString("第%1s行%2s对应的第%3s行%4s的配置号%5s’与单据物料‘%6s’不匹配，请检查后重新提交。",
                                                            "ConfiguredCodeMustInputValidator_11", "scmc-im-opplugin", new Object[0]),
                                                    i + 1, entryName, j + 1, subEntryName, afterConfiguredcode.get("number"), afterMaterial.get("number")), ErrorLevel.Error);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
