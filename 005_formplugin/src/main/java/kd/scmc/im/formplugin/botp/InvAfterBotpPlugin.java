/*
 * After a conversion, every target bill's header org is checked against the organisations that
 * have started inventory, and the conversion stops on the first one that has not. A default line
 * type is then resolved once per business type. Bills that lack a business type or an org are
 * skipped. Transfer bills also have their materials checked against the inbound org. Each bill
 * with rows then gets header defaults, scheme handling, line type, material name, auxiliary-unit
 * quantities and the setOtherProp hook, in that order. The defaultLineType field carries the
 * current bill's default from afterConvert into addprop, so it must be set before addprop runs.
 */
package kd.scmc.im.formplugin.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.botp.FieldConvertType;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.im.business.helper.ImBillBotpHelp;
import kd.scmc.im.business.helper.InvBillCalcHelper;
import kd.scmc.im.business.helper.NewInvOrgHelper;
import kd.scmc.im.business.helper.SetValueForBotpWBHelper;
import kd.scmc.im.business.helper.linetype.BillTypeMaterialHelper;
import kd.scmc.im.business.helper.linetype.LineTypeParam;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 库存通用业务单据 转换插件<br>
 * 1.1 默认值设置.<br>
 * 
 */
public class InvAfterBotpPlugin extends AbstractConvertPlugIn {

    // 物料默认行类型
    private DynamicObject defaultLineType;

    /*
     * (non-Javadoc)
     * 
     * @see kd.bos.entity.botp.plugin.AbstractConvertPlugIn#afterConvert(kd.bos.entity.botp.plugin.args
     * .AfterConvertEventArgs)
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);

        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        String tgtMainType = getTgtMainType().toString();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);
        Long defaultLineTypeId = null;
        DynamicObject org = null;
        // Bills that share a type add the same id again; the later put into defaultLineTypes
        // simply overwrites the earlier one.
        List<Long> bizTypes = new ArrayList<>(entitys.length);
        // 业务类型
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject bizType = entity.getDataEntity().getDynamicObject("bizType");
            org = entity.getDataEntity().getDynamicObject("org");
            if (org != null) {
                // This runs for every bill, including bills with no business type, so one
                // unstarted org aborts the whole conversion.
                checkOrg(org);
            }
            if (bizType != null) {
                bizTypes.add(bizType.getLong("id"));
            }
        }
        // If no bill has a business type, the method returns here: no material check, header
        // defaults or row defaults are applied to any bill.
        if (bizTypes.isEmpty()) {
            return;
        }
        Map<Long, LineTypeParam> lineTypeByBillType = BillTypeMaterialHelper.getLineTypeByBillType(bizTypes);
        Map<Long, DynamicObject> defaultLineTypes = new HashMap<>(bizTypes.size());
        for (Long bizTypeId : bizTypes) {
            // The id is reset for each type so that one type's enabled default cannot carry over
            // to the next type.
            defaultLineTypeId = null;
            if (lineTypeByBillType.size() != 0) {
                LineTypeParam lineTypeParam = lineTypeByBillType.get(bizTypeId);
                if (lineTypeParam != null) {
                    // A configured default is used only when it is enabled; otherwise the id stays
                    // null.
                    if (lineTypeParam.isDeafaultEnable()) {
                        defaultLineTypeId = lineTypeParam.getDeafaultLineType();
                    }
                }
            }
            // Every type gets an entry, even one whose id is null, and only the number field is
            // selected for the line type.
            defaultLineTypes.put(bizTypeId, BusinessDataServiceHelper.loadSingleFromCache("bd_linetype", "number",
                new QFilter("id", "=", defaultLineTypeId).toArray()));
        }

        for (int i = 0; i < entitys.length; i++) {
            ExtendedDataEntity entity = entitys[i];
            DynamicObject obj = entity.getDataEntity();
            DynamicObjectCollection entrycols = obj.getDynamicObjectCollection("billentry");
            DynamicObject billBizType = obj.getDynamicObject("bizType");
            // Rows of such bills keep whatever the mapping produced.
            if (billBizType == null || obj.getDynamicObject("org") == null) {
                continue;
            }
            // For example, a bill of business type 10 takes defaultLineTypes.get(10), and addprop
            // later writes that value into its rows that have no line type.
            this.defaultLineType = defaultLineTypes.get(billBizType.getLong("id"));

            // 只有调拨通知单是跨库存组织
            if ("im_transdirbill".equalsIgnoreCase(tgtMainType)) {
               // This check throws before any defaults are applied, so a failing transfer bill
               // leaves the conversion with an exception.
               checkMaterial4InOrg(obj, entrycols); 
            }
            
            // A bill with no rows also skips the header defaults inside addprop.
            if (entrycols.size() > 0) {
                addprop(tgtMainType, obj, entrycols);
            }

        }
    }

    /**
     * 检查组织是否已启用库存组织
     * 
     * @param org
     */
    private void checkOrg(DynamicObject org) {
        Object pkValue = org.getPkValue();

        List<DynamicObject> startedInvOrgs = NewInvOrgHelper.getStartedInvOrgs();
        boolean isStartedInvOrg = false;
        // A missing key or an empty started-org list skips the check, so no exception is thrown.
        if (pkValue == null || startedInvOrgs == null || startedInvOrgs.isEmpty()) {
            return;
        }
        for (DynamicObject startedInvOrg: startedInvOrgs) {
            // 当前组织是否是启用库存的组织
            DynamicObject startedInvOrgDy = (DynamicObject)startedInvOrg.get("org");
            if(startedInvOrgDy == null) {
                continue;
            }
            // The keys are compared as strings so that the two pk values match even if their boxed
            // types differ.
            String startedInvOrgPkValue = String.valueOf((Object)startedInvOrgDy.getPkValue());
            if (startedInvOrgPkValue.equals(String.valueOf(pkValue))) {
                isStartedInvOrg = true;
            }
        }

        if (!isStartedInvOrg) {
            throw new KDBizException(
                String.format(ResManager.loadKDString("组织‘%s’未启用库存。", "InvAfterBotpPlugin", "scmc-im-formplugin", new Object[0]),
                    ((DynamicObject)org).getString("name")));
        }
    }

    /**
     * 增加默认值.
     * 
     * @param tgtMainType
     * @param obj
     * @param entrycoll
     */
    private void addprop(String tgtMainType, DynamicObject obj, DynamicObjectCollection entrycoll) {
        // 增加表头默认值
        ImBillBotpHelp.setDefultVaule(tgtMainType, obj);
        // 按库存事务处理分录
        DynamicObject invScheme = obj.getDynamicObject("invscheme");
        // The scheme is applied to all rows before the per-row loop below.
        ImBillBotpHelp.dealEntryScheme(obj, entrycoll, invScheme);
        // 采购入库单按引入方式赋值
        String billName = getTgtMainType().getName();
        if ("im_purinbill".equals(billName)) {
            SetValueForBotpWBHelper.purInSetValueByImport(obj);
        }

        // 辅助单位字段的映射规则
        Object fieldKeyRule = this.getFieldKeyRule("qtyunit2nd");

        int size = entrycoll.size();
        // One cache map is shared by all rows of this bill and passed to the quantity calculation.
        Map<String, String> cacheMap = new HashMap<>(size);
        for (int rowIndex = 0; rowIndex < size; rowIndex++) {
            DynamicObject entry = (DynamicObject)entrycoll.get(rowIndex);
            DynamicObject linetype = null;
            // If billentry has no linetype field, linetype stays null and the default is written.
            if (isExistedField("linetype")) {
                linetype = entry.getDynamicObject("linetype");
            }
            // 先取linetype的值，如果值为空，赋默认值
            if (linetype == null) {
                entry.set("linetype", this.defaultLineType);
            } else {
                entry.set("linetype", linetype);
            }

            // 品名
            String materialname = entry.getString("materialname");
            // The name is filled from the material master only when the name is null or empty.
            if ((materialname == null) || (materialname.equals(""))) {
                DynamicObject material = entry.getDynamicObject("material");
                if (material != null) {
                    entry.set("materialname", material.getString("masterid.name"));
                }
            }

            ImBillBotpHelp.setEntryAuxptyUnit(entry);
            // fieldKeyRule为空，说明转换规则中没有映射辅助单位，则按单据规则来计算
            if (fieldKeyRule == null) {
                InvBillCalcHelper.entryAuxptyQtyCalc(entry, tgtMainType, cacheMap);
            }
            // 设置单据体其它属性默认值
            setOtherProp(entry);
        }
    }

    /**
     * 获得目标字段在转换规则中的映射方式
     * 
     * @param tarField
     * @return
     */
    private Object getFieldKeyRule(String tarField) {
        // 按单据规则来
        Object fieldKeyRule = null;
        // The method returns the source field key, formula, condition set or constant, depending
        // on the item's convert type. Any other type leaves null. If several items target the same
        // field, the last one wins.
        List<FieldMapItem> fieldMaps = this.getRule().getFieldMapPolicy().getFieldMaps();
        if (fieldMaps == null) {
            return fieldKeyRule;
        }
        if (tarField == null) {
            return fieldKeyRule;
        }
        // 查找目标字段对应的映射项
        for (FieldMapItem fieldMapItem : fieldMaps) {
            // 目标单据字段
            String targetFieldKey = fieldMapItem.getTargetFieldKey();
            if (tarField.equals(targetFieldKey)) {
                // 源单据字段名
                String sourceFieldKey = fieldMapItem.getSourceFieldKey();
                // 公式字段
                CRFormula formula = fieldMapItem.getFormula();
                CRFormula constant = fieldMapItem.getConstant();
                // 按条件取值字段
                CRValByConditions valByConditions = fieldMapItem.getValByConditions();

                // 取值方式
                FieldConvertType fieldConvertType = fieldMapItem.getFieldConvertType();
                int fieldConvertTypeValue = fieldConvertType.getValue();
                if (fieldConvertTypeValue == FieldConvertType.SourceField.getValue()) {
                    fieldKeyRule = sourceFieldKey;
                }
                if (fieldConvertTypeValue == FieldConvertType.Formula.getValue()) {
                    fieldKeyRule = formula;
                }
                if (fieldConvertTypeValue == FieldConvertType.ByCondition.getValue()) {
                    fieldKeyRule = valByConditions;
                }
                if (fieldConvertTypeValue == FieldConvertType.CONSTANT.getValue()) {
                    fieldKeyRule = constant;
                }
            }
        }
        return fieldKeyRule;
    }

    /**
     * 调拨业务调入库存组织对物料进行校验
     * 
     * @param obj
     * @param entrycoll
     */
    private void checkMaterial4InOrg(DynamicObject obj, DynamicObjectCollection entrycoll) {
        DynamicObject inOrg = obj.getDynamicObject("org");
        if (inOrg == null) {
            return;
        }
        // This filter limits the inventory-info records to those visible to the inbound org.
        QFilter baseDataFilter =
            BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", (Long)inOrg.getPkValue());

        Map<Object, DynamicObject> materialMap = new HashMap<>(entrycoll.size());

        for (DynamicObject entry : entrycoll) {
            DynamicObject material = entry.getDynamicObject("material");
            if (material != null) {
                // Rows are keyed by master id, so several rows with the same master collapse into
                // one entry and each material is reported only once.
                materialMap.put(material.getLong("masterid.id"), material);
            }
        }

        if (materialMap.size() == 0) {
            return;
        }

        List<String> errMaterialList = new ArrayList<>();

        Map<Object, DynamicObject> materialInfo =
            BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo", "enablelot",
                new QFilter[] {new QFilter("masterid.id", "in", materialMap.keySet()), baseDataFilter});

        // These are the master ids that do have inventory info under the inbound org.
        Set<Object> inOrgMasterIds = new HashSet<>(8);
        if (materialInfo != null) {
           for (Map.Entry<Object, DynamicObject> materialEntry : materialInfo.entrySet()) {
               DynamicObject materialValue = materialEntry.getValue();
               inOrgMasterIds.add(materialValue.get("masterid.id"));
           } 
        }

        for (Map.Entry<Object, DynamicObject> entry : materialMap.entrySet()) {
            DynamicObject entryValue = entry.getValue();
            Object masterId = entry.getKey();
            // Any material whose master has no record is collected by name.
            if (!inOrgMasterIds.contains(masterId)) {
                errMaterialList.add(entryValue.getString("masterid.name"));
            }
        }

        if (errMaterialList.size() > 0) {
            // For example, missing materials A and B give "A,B", which is thrown together with the
            // inbound org's name.
            String errMaterials = StringUtils.join(errMaterialList, ',');
            throw new KDBizException(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_INORG_NOT_MATERIALINFO(), new Object[] {errMaterials,inOrg.getString("name")}));
        }
    }

    /**
     * 其它属性设置：子类重写
     * 
     * @param entry
     */
    public void setOtherProp(DynamicObject entry) {
    }

    /**
     * 是否存在该字段
     * 
     * @param filedName
     * @return
     */
    private boolean isExistedField(String filedName) {
        // Only the billentry entity is searched, and the loop stops at the first field key equal
        // to the given name.
        Map<String, EntityType> type = getTgtMainType().getAllEntities();
        EntityType entityType = (EntityType)type.get("billentry");
        Map<String, IDataEntityProperty> map = entityType.getFields();
        boolean isExist = false;
        for (String s : map.keySet()) {
            if (filedName.equals(s)) {
                isExist = true;
                break;
            }
        }
        return isExist;
    }
}
