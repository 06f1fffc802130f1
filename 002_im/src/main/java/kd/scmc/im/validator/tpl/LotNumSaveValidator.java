/*
 * Checks lot-number fields on each bill's "billentry" rows at save time. The first pass checks
 * "lotnumber" against the row material's "enablelot" flag, and on "im_transdirbill" bills of
 * transtype "A" also checks "inlotnumber" the same way. validLotnumEmpty flags an empty value when
 * lots are enabled or a filled value when they are not, and writes the trimmed value back when it
 * is valid. For type "B" transfer bills it also collects material master ids per "org".
 * getMaterialInvMap turns these into one inventory record per org and material, and a second pass
 * checks "inlotnumber" on non-"A" transfer bills against that record's "enablelot".
 */
package kd.scmc.im.validator.tpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.MetaDataHelper;

/**
 * @Description:
 * <pre>
 *     服务端-业务引擎-单据数据校验逻辑
 *     保存时校验批号
 * </pre>
 */
public class LotNumSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        try (TraceSpan span = Tracer.create("LotNumSaveValidator", "validate")) {
            String eKey = this.getEntityKey();
            // The transfer bill gets its own resource label for the lot field; every other entity
            // uses the generic one. The label is only used inside error messages.
            String lotName = "im_transdirbill".equals(eKey) ? ResManager.loadKDString("调出批号", "LotNumSaveValidator_0", "scmc-im-opplugin")
                    : ResManager.loadKDString("批号", "LotNumSaveValidator_1", "scmc-im-opplugin");
            // 调拨类型为B时，需要按调入组织获取物料启用批号信息，先收集组织和物料
            Map<Long, Set<Long>> orgAndMatMaps = new HashMap<>(dataEntities.length);
            // 逐个校验单据
            for (ExtendedDataEntity entity : dataEntities) {
                DynamicObject billEntity = entity.getDataEntity();
                DynamicObjectCollection col = billEntity.getDynamicObjectCollection("billentry");
                // transType is null for entities other than "im_transdirbill", so neither the "A"
                // nor the "B" branch runs and only "lotnumber" is checked.
                String transType = "im_transdirbill".equals(eKey) ? billEntity.getString("transtype") : null;
                // 收集物料信息
                if ("B".equals(transType)) {
                    // 收集调入组织和物料
                    DynamicObject inOrg = billEntity.getDynamicObject("org");
                    if (null != inOrg) {
                        // Bills of type "B" that share an org share one set, so their materials
                        // merge. The pk is cast to Long, so the org key must be a Long.
                        Set<Long> mIds = orgAndMatMaps.computeIfAbsent((Long) billEntity.getDynamicObject("org")
                                .getPkValue(), v -> new HashSet<>());
                        for (DynamicObject row : col) {
                            // Duplicate master ids across rows collapse in the HashSet, so each
                            // material is queried once per org.
                            mIds.add(row.getLong("material.masterid.id"));
                        }

                    }
                }

                // 逐行校验批号
                for (DynamicObject row : col) {
                    // In this first pass the flag comes from the row's own material, not from any
                    // org-specific inventory record.
                    boolean enableLot = row.getBoolean("material.enablelot");
                    // 校验批号
                    validLotnumEmpty(entity, col, row, "lotnumber", lotName, enableLot);
                    // 调拨类型为A时，同时校验调入批号-inlotnumber
                    if ("A".equals(transType)) {
                        validLotnumEmpty(entity, col, row, "inlotnumber",
                                ResManager.loadKDString("调入批号", "LotNumSaveValidator_5", "scmc-im-opplugin"), enableLot);
                    }

                }
            }

            // 没有收集到调入物料信息，直接返回
            if (orgAndMatMaps.isEmpty()) {
                // Leaves early when no "B" bill had an org, so no inventory query runs and the
                // second pass is skipped.
                return;
            }

            // 查询物料库存属性，key为组织id_物料masterid
            Map<String, DynamicObject> matInvMap = getMaterialInvMap(orgAndMatMaps);

            // 非A类型的调拨单，按调入组织的物料库存属性校验调入批号
            if ("im_transdirbill".equals(eKey)) {
                // Every bill is walked again. Lookups only succeed for orgs collected from "B"
                // bills, so bills of other non-"A" types find entries only when their org and
                // material were also gathered from a "B" bill.
                for (ExtendedDataEntity entity : dataEntities) {
                    DynamicObject billEntity = entity.getDataEntity();
                    String transType = billEntity.getString("transtype");
                    if (!"A".equals(transType)) {
                        DynamicObject inOrg = billEntity.getDynamicObject("org");
                        if (null == inOrg) {
                            continue;
                        }
                        Long orgId = (Long) inOrg.getPkValue();
                        // 单据行
                        DynamicObjectCollection col = billEntity.getDynamicObjectCollection("billentry");
                        for (DynamicObject row : col) {
                            // The key must match the one built in getMaterialInvMap; for example,
                            // org 100 and master id 200 give "100_200".
                            DynamicObject matInv = matInvMap.get(orgId + "_" + row.getLong("material.masterid.id"));
                            // Rows whose material has no enabled, audited inventory record for
                            // this org get no "inlotnumber" check at all.
                            if (null == matInv) {
                                continue;
                            }
                            // 调入批号是否为空
                            validLotnumEmpty(entity, col, row, "inlotnumber",
                                    ResManager.loadKDString("调入批号", "LotNumSaveValidator_5", "scmc-im-opplugin"), matInv.getBoolean("enablelot"));
                        }
                    }
                }

            }

        }
    }

    /**
     * 根据组织物料，批量查询物料的库存属性
     */
    private Map<String, DynamicObject> getMaterialInvMap(Map<Long, Set<Long>> orgAndMatMaps) {
        // Maps "orgId_masterId" to one chosen inventory record. The entries are filled one org at
        // a time.
        Map<String, DynamicObject> matInvMap = new HashMap<String, DynamicObject>(16);
        for (Map.Entry<Long, Set<Long>> orgAndMatEntry : orgAndMatMaps.entrySet()) {
            Long orgId = orgAndMatEntry.getKey();
            Set<Long> matIds = orgAndMatEntry.getValue();
            // Runs one query per org, covering all of that org's collected materials.
            Map<Object, Set<DynamicObject>> materialInvs = this.getMaterialInvs(orgId, matIds);

            // 一个物料可能有多个物料库存属性，故优先获取私有库存
            // 7-私有库存
            String privateCtrlStrategy = "7";
            for (Map.Entry<Object, Set<DynamicObject>> matInvEntry : materialInvs.entrySet()) {
                // 物料id
                Long masterId = (Long) matInvEntry.getKey();

                Set<DynamicObject> materialinventory = matInvEntry.getValue();
                // The fallback is the first element of a HashSet, so when no record has strategy
                // "7" the record picked is whichever the set yields first.
                DynamicObject materialInfo = materialinventory.iterator().next();
                // 找到一个私有的属性
                for (DynamicObject dynamicObject : materialinventory) {
                    String ctrlStrategy = dynamicObject.getString("ctrlstrategy");
                    // The first record with strategy "7" replaces the fallback, and the loop stops
                    // there.
                    if (privateCtrlStrategy.equals(ctrlStrategy)) {
                        materialInfo = dynamicObject;
                        break;
                    }
                }
                matInvMap.put(orgId + "_" + masterId, materialInfo);
            }

        }
        return matInvMap;
    }

    /**
     *
     * @param entity
     * @param col   单据行集合
     * @param row   单据行
     * @param lotnumCol 批号col
     * @param lotName   批号翻译
     * @param enableLot 是否启用批号
     */
    private void validLotnumEmpty(ExtendedDataEntity entity, DynamicObjectCollection col, DynamicObject row,
            String lotnumCol, String lotName, boolean enableLot) {
        String lotNum = row.getString(lotnumCol);
        // 启用批号，批号不允许为空
        if (enableLot) {
            // Full-width spaces (U+3000) are turned into ASCII spaces first, because trim() alone
            // does not remove them.
            lotNum = lotNum.replaceAll("\u3000", " ").trim();
            if (StringUtils.isEmpty(lotNum)) {
                String msg = ResManager.loadKDString("第%1s行物料已开启批号管理，%2s不允许为空。", "LotNumSaveValidator_6", "scmc-im-opplugin");
                addMessage(entity, String.format(msg, row.getInt("seq"), lotName), ErrorLevel.Error);
            } else {
                // Only the enabled branch writes the trimmed value back, so a valid lot number is
                // saved without surrounding spaces.
                row.set(lotnumCol, lotNum);
            }
        } else {
            // If the row type has an "afterentity" field, the message names the entry, because
            // these bills have more than one entry.
            boolean containAfterEntity = MetaDataHelper.isExistField(row.getDataEntityType(), "afterentity");
            lotNum = lotNum.replaceAll("\u3000", " ").trim();
            // 批号不允许有值
            if (!StringUtils.isEmpty(lotNum)) {
                // 包含序列号分录的单据，提示信息加上分录名
                if (containAfterEntity) {
                    // 分录名
                    String entryName = col.getDynamicObjectType().getDisplayName().getLocaleValue();
                    // The placeholders take, in order, the entry display name, the row seq and the
                    // lot label.
                    String msg = ResManager.loadKDString("%1s第%2s行物料未开启批号管理，%3s不允许有值。", "LotNumSaveValidator_7", "scmc-im-opplugin");
                    addMessage(entity, String.format(msg, entryName, row.getInt("seq"), lotName), ErrorLevel.Error);
                } else {
                    String msg = ResManager.loadKDString("第%1s行物料未开启批号管理，%2s不允许有值。", "LotNumSaveValidator_8", "scmc-im-opplugin");
                    addMessage(entity, String.format(msg, row.getInt("seq"), lotName), ErrorLevel.Error);
                }

            }
        }
    }

    /**
     * 按组织查询物料库存属性，返回物料masterid到库存属性集合的map
     */
    private Map<Object, Set<DynamicObject>> getMaterialInvs(Long orgId, Set<Long> matIds) {
        // Groups a material's inventory records by master id, since one material can have several
        // records.
        Map<Object, Set<DynamicObject>> masterIdToInvsMap = new HashMap<>(matIds.size());

        // An empty id set returns an empty map without querying.
        if (matIds.isEmpty()) {
            return masterIdToInvsMap;
        }
        QFilter enableF = new QFilter("enable", "=", true);
        QFilter auditF = new QFilter("status", "=", "C");
        // Limits the records to base data that the given org can use.
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", orgId);
        // Loads only records whose master is in the set, that are enabled and that have status
        // "C". The result is keyed by the record's pk.
        Map<Object, DynamicObject> materialInventory = BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo",
                "enablelot,ctrlstrategy,masterid",
                new QFilter[] { new QFilter("masterid", "in", matIds), baseDataFilter, enableF, auditF });
        // 物料-物料库存属性，一物料多个物料库存属性，
        for (DynamicObject materialInv : materialInventory.values()) {
            // The records are regrouped under "masterid.id", so the map's keys are the same ids
            // collected from the rows.
            Object masterId = materialInv.get("masterid.id");
            Set<DynamicObject> set = masterIdToInvsMap.computeIfAbsent(masterId, key -> new HashSet<>());
            set.add(materialInv);
        }
        return masterIdToInvsMap;
    }

}
