/*
 * Checks that billentry rows whose material has auxiliary properties enabled carry a complete
 * auxpty value. validate first collects the ids of such materials across the whole batch and loads
 * their auxptyentry definitions in one cached query. checkAuxpty then walks each bill's rows: an
 * empty auxpty gets a "please fill" error, and a filled one has its JSON key count compared with
 * the material's auxptyentry count. The material field may hold a bd_material record directly or
 * an object whose masterid is the material, and both methods follow both paths. A JSON parse
 * failure aborts with KDBizException.
 */
package kd.scmc.im.validator.tpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.JSONUtils;
import kd.scmc.im.business.helper.MetaDataHelper;

/**
 * description: 验证辅助属性 是否和物料明细相同
 */
public class AuxptyMustInputValidator extends AbstractValidator {

    @Override
    public void validate() {
        try (TraceSpan span = Tracer.create("AuxptyMustInputValidator", "validate")) {
            // Loaded once before the loop so every bill in the batch shares a single query.
            Map<Object, DynamicObject> materialObjs = this.getMaterialObjs();
            for (ExtendedDataEntity entity : this.dataEntities) {
                this.checkAuxpty(entity, materialObjs);
            }
        }
    }

    /**
     * 启用了辅助属性的物料 就要存在辅助属性的值
     *
     * @param entity        单据实体
     * @param materialObjs 物料
     */
    private void checkAuxpty(ExtendedDataEntity entity, Map<Object, DynamicObject> materialObjs) {
        DynamicObject billEntity = entity.getDataEntity();
        // Bills whose billentry has no auxpty field are skipped entirely, before the rows are
        // read.
        if (!MetaDataHelper.isExistField((MainEntityType) billEntity.getDataEntityType(), "billentry", "auxpty")) {
            return;
        }
        DynamicObjectCollection col = billEntity.getDynamicObjectCollection("billentry");
        if (col == null || col.isEmpty()) {
            return;
        }

        // 期初单、盘点单以外，业务类型为380或370时不校验
        String formName = entity.getDataEntity().getDynamicObjectType().getName();
        // The business-type exemption applies only to forms other than these two; initial and
        // count bills are always checked.
        if (!"im_initbill".equals(formName) && !"im_invcountbill".equals(formName)) {
            DynamicObject bizType = billEntity.getDynamicObject("biztype");
            if (bizType != null) {
                String biztypeNum = bizType.getString("number");
                if ("380".equals(biztypeNum) || "370".equals(biztypeNum)) {
                    return;
                }
            }
        }

        for (int i = 0; i < col.size(); i++) {
            DynamicObject row = (DynamicObject) col.get(i);
            DynamicObject billMat = row.getDynamicObject("material");
            if (billMat != null) {
                DynamicObject mat;
                // material字段可能是物料基础资料，也可能是物料信息
                if ("bd_material".equals(billMat.getDataEntityType().getName())) {

                    mat = billMat;

                    if (!row.getBoolean("material.isuseauxpty")) {
                        continue;
                    }

                } else {
                    mat = row.getDynamicObject("material.masterid");

                    if (!row.getBoolean("material.masterid.isuseauxpty")) {
                        continue;
                    }
                }

                DynamicObject auxpty = row.getDynamicObject("auxpty");

                if (null != auxpty) {
                    // Materials the batch lookup did not return are skipped rather than reported.
                    if (materialObjs.containsKey(mat.getPkValue())) {
                        mat = materialObjs.get(mat.getPkValue());
                    } else {
                        continue;
                    }

                    // Property definitions come from the cached copy, which was loaded with just
                    // id and auxptyentry.
                    DynamicObjectCollection auxCol = mat.getDynamicObjectCollection("auxptyentry");

                    // A material with no property definitions gives nothing to compare, so any
                    // value passes.
                    if (auxCol == null || auxCol.size() == 0) {
                        continue;
                    }

                    // The value is a JSON object, and its top-level key count stands for the
                    // number of properties entered. For example, a material with 3 auxptyentry
                    // rows and a value with 2 keys gets the "complete" error for row i+1.
                    String auxValue = auxpty.get("value").toString();

                    try {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> map = (Map<String, Object>)JSONUtils.cast(auxValue, HashMap.class);
                        int billAuxSize = map.size();
                        if (auxCol.size() != billAuxSize) {
                            String msg = String.format(
                                ResManager.loadKDString("请完整录入“物料明细”第%1$s行“辅助属性”字段。", "AuxptyMustInputValidator_4",
                                    "scmc-im-opplugin", new Object[0]),
                                i + 1);
                            this.addMessage(entity, msg, ErrorLevel.Error);

                        }

                    } catch (IOException e) {
                        // Throwing here stops validation of all remaining rows and bills, instead
                        // of adding a message to one entity.
                        throw new KDBizException(
                            String.format(ResManager.loadKDString("解析辅助属性值时异常为: %1$s", "AuxptyMustInputValidator_5",
                                "scmc-im-opplugin", new Object[0]), e.getMessage()));
                    }

                } else {
                    String msg = String.format(
                        ResManager.loadKDString("请填写“物料明细”第%1$s行“辅助属性”字段。", "AuxptyMustInputValidator_6", "scmc-im-opplugin", new Object[0]),
                        i + 1);
                    this.addMessage(entity, msg, ErrorLevel.Error);

                }
            }
        }
    }

    /**
     * 获取 此次批量操作中的每个物料所有的辅助属性
     *
     * @return 主键到物料的映射
     */
    private Map<Object, DynamicObject> getMaterialObjs() {
        // Ids are collected without de-duplication, so the same material from several rows appears
        // several times in the IN filter.
        List<Long> allMasterId = new ArrayList<>();

        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject billEntity = entity.getDataEntity();
            // Unlike checkAuxpty, this reads billentry for every bill without the field-existence
            // or business-type checks. It can therefore load materials for bills that are skipped
            // later.
            DynamicObjectCollection col = billEntity.getDynamicObjectCollection("billentry");

            for (int i = 0; i < col.size(); i++) {
                DynamicObject row = (DynamicObject) col.get(i);
                DynamicObject billMat = row.getDynamicObject("material");

                if (billMat != null) {
                    // material字段可能是物料基础资料，也可能是物料信息
                    if ("bd_material".equals(billMat.getDataEntityType().getName())) {
                        if (row.getBoolean("material.isuseauxpty")) {
                            allMasterId.add((Long)billMat.getPkValue());
                        }

                    } else {
                        if (row.getBoolean("material.masterid.isuseauxpty")) {

                            DynamicObject mat = row.getDynamicObject("material.masterid");
                            // The masterid key is used here, matching the mat that checkAuxpty
                            // resolves in its non-bd_material branch, so map lookups agree.
                            allMasterId.add((Long)mat.getPkValue());
                        }

                    }

                }
            }

        }

        QFilter filter = new QFilter("id", "in", allMasterId);
        // Only id and auxptyentry are fetched. The result is keyed by primary key, which
        // checkAuxpty looks up with mat.getPkValue().
        Map<Object, DynamicObject> res =
            BusinessDataServiceHelper.loadFromCache("bd_material", "id,auxptyentry", filter.toArray());

        return res;
    }

}
