/*
 * Runs the submit operation for a direct transfer bill, in three steps. It registers a validator
 * that requires an out-location when the out-warehouse needs one. It lists the fields the platform
 * must load. Before the transaction, it walks every entry row of each valid bill. For each row it
 * demands an in-lot number when the lot-enabled material needs one, tidies the lot numbers, and
 * resets the return quantities so nothing counts as returned yet. The first row that fails throws,
 * and no later rows or bills are processed.
 */
package kd.scmc.im.opplugin.transbill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.im.validator.general.LocationMustInputValidator;

import org.apache.commons.lang3.StringUtils;

public class TransDirSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // 调出仓库启用货位时调出货位必填
        e.getValidators().add(new LocationMustInputValidator("outwarehouse", "outlocation"));
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These keys make the platform load the fields that beforeExecuteOperationTransaction and
        // the added validator read or write, including the return quantity fields it resets.
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("warehouse");
        e.getFieldKeys().add("location");
        e.getFieldKeys().add("inlotnumber");
        e.getFieldKeys().add("inlot");
        e.getFieldKeys().add("outwarehouse");
        e.getFieldKeys().add("outlocation");
        e.getFieldKeys().add("lotnumber");
        e.getFieldKeys().add("inlotnumber");
        e.getFieldKeys().add("qty");
        e.getFieldKeys().add("baseqty");
        e.getFieldKeys().add("returnqty");
        e.getFieldKeys().add("returnbaseqty");
        e.getFieldKeys().add("remainreturnqty");
        e.getFieldKeys().add("remainreturnbaseqty");
        e.getFieldKeys().add("ecostcenter");
        e.getFieldKeys().add("inecostcenter");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        // Only bills that passed the validators reach this loop.
        for (ExtendedDataEntity extEntity : e.getValidExtDataEntities()) {
            DynamicObject entity = extEntity.getDataEntity();
            DynamicObjectCollection entry = entity.getDynamicObjectCollection("billentry");
            String transType = entity.getString("transtype");
            DynamicObject org = entity.getDynamicObject("org");

            BigDecimal baseQty = null;
            BigDecimal qty = null;
            for (DynamicObject row : entry) {
                String inLotNumber = row.getString("inlotnumber");
                DynamicObject materialInfo = row.getDynamicObject("material");
                // isBlank treats a whitespace-only in-lot number as missing, and this check runs
                // before lotNumValidator trims anything.
                if (StringUtils.isBlank(inLotNumber)) {
                    // For transtype "B" the lot flag comes from the inventory info record visible
                    // to the bill's org, not from the row's material.
                    if ("B".equals(transType)){
                        materialInfo = getMaterialInfoByOrg(org, materialInfo);
                    }
                    // A row whose material has no inventory info record for the org is treated
                    // like a lot-enabled one, so it also needs an in-lot number.
                    if (materialInfo == null || materialInfo.getBoolean("enablelot")){
                        // The message carries the row's seq value, so the user sees the entry row
                        // number rather than a zero-based index.
                        throw new KDBizException(String.format(ResManager.loadKDString("请填写“单据体”第%s行“调入批号”字段", "TransDirSubmitOp_2", "scmc-im-opplugin", new Object[0]),
                                row.getInt("seq")));
                    }
                }

                lotNumValidator(row);

                qty = row.getBigDecimal("qty");
                baseQty = row.getBigDecimal("baseqty");


                // Example: qty 10 and baseqty 20 give returnqty 0, returnbaseqty 0,
                // remainreturnqty 10 and remainreturnbaseqty 20.
                row.set("returnqty", BigDecimal.ZERO);
                row.set("returnbaseqty", BigDecimal.ZERO);
                row.set("remainreturnqty", qty);
                row.set("remainreturnbaseqty", baseQty);

            }
        }

    }

    /**
     * Loads every inventory info record for the row material's master id that the base data filter
     * lets the org see. It returns the record whose ctrlstrategy is "7", or else the first one, or
     * null when nothing is found. The org's primary key is cast to Long for the filter.
     */
    private DynamicObject getMaterialInfoByOrg(DynamicObject org, DynamicObject materialInfo) {
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", (Long) org.getPkValue());


        DynamicObject[] materialinventory = BusinessDataServiceHelper.load("bd_materialinventoryinfo",
                "enablelot,ctrlstrategy",
                new QFilter[]{
                        new QFilter("masterid.id", "=", materialInfo.getLong(
                                "masterid.id"
                        )),
                        baseDataFilter
                });
        if (materialinventory == null || materialinventory.length == 0){
            return null;
        }

        // 优先取控制策略为私有的记录，否则取第一条
        DynamicObject inOrgMaterialInfo = materialinventory[0];
        // The loop stops at the first match, so with several "7" records the earliest one in the
        // load order wins.
        String privateCtrlStrategy = "7";
        for (DynamicObject dynamicObject : materialinventory) {
            String ctrlStrategy = dynamicObject.getString("ctrlstrategy");
            if (privateCtrlStrategy.equals(ctrlStrategy)){
                inOrgMaterialInfo = dynamicObject;
                break;
            }
        }

        return inOrgMaterialInfo;
    }


    /**
     * Uses the material's enablelot flag, read through the reference path, to decide whether to
     * touch either lot number. A value that becomes empty after trimming is not written, so the
     * row keeps its stored value.
     */
    private void lotNumValidator(DynamicObject row) {
        // 启用批号时将全角空格转为半角并去除首尾空格
        String lotNum = row.getString("lotnumber");
        String inlotNum = row.getString("inlotnumber");
        if (row.getBoolean("material.enablelot")){

            lotNum = lotNum.replaceAll("　", " ").trim();
            inlotNum = inlotNum.replaceAll("　", " ").trim();

            // Each lot number field is written back when it is non-empty after trimming.
            if (!StringUtils.isEmpty(lotNum)){
                row.set("lotnumber", lotNum);
            }
            if  (!StringUtils.isEmpty(inlotNum)){
                row.set("inlotnumber", inlotNum);
            }
        }
    }
}
