/*
 * Adjusts the target rows of a bill conversion. During field mapping, it runs only when the
 * options carry a write-off main key. In that case each target row's base quantity becomes the sum
 * of per-source-row quantities held in option variables, and the secondary-unit quantity is scaled
 * in the same ratio. After conversion, each row of "billentry" gets its unit quantity recomputed
 * from its base quantity and unit rate. That pair is then copied into the remaining-return,
 * remaining-price, unverified and entrusted-unverified quantity fields.
 */
package kd.scmc.im.formplugin.botp;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;
import kd.scmc.im.enums.PrecisionAccountEnum;

public class SaloutBillEntrustQtyBotpPlugin extends AbstractConvertPlugIn {

    private static final Log logger = LogFactory.getLog(SaloutBillEntrustQtyBotpPlugin.class);

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        String mainKey = null;

        // Reading the variable may throw when it is absent; that case is logged as a non-write-off
        // automatic push, and mainKey stays null.
        try {
            mainKey = (String) this.getOption().getVariableValue("writeoff_mainKey");
        } catch (Exception ex) {
            logger.info("非核销单据自动下推");
        }

        // Without a main key there are no per-row quantities to apply, so the field-mapped values
        // are kept.
        if (mainKey == null) {
            return;
        }

        // entryKey names the target entry entity; srcbillentrykey names the source entry whose id
        // property is read below.
        String entryKey = (String) this.getOption().getVariableValue("entryKey");
        String srcEntryKey = (String) this.getOption().getVariableValue("srcbillentrykey");
        ExtendedDataEntitySet dataEntitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entryRows = dataEntitySet.FindByEntityKey(entryKey);// 目标单单据体

        for (ExtendedDataEntity entryRow : entryRows) {
            // Several source rows can merge into one target row, so their quantities are summed
            // rather than copied.
            List<DynamicObject> srcRows = (List<DynamicObject>) entryRow.getValue("ConvertSource");// 源单单据体行
            BigDecimal baseqty = BigDecimal.ZERO;
            BigDecimal oriqtyunit2nd = BigDecimal.ZERO;
            BigDecimal oribaseqty = BigDecimal.ZERO;
            for (DynamicObject row : srcRows) {
                Map<String, DynamicProperty> fieldmap = e.getFldProperties();
                // The source row id, as a string, is the option variable name holding this push's
                // quantity for that row; it must be present as a numeric string for new BigDecimal
                // to parse it.
                Object pk = fieldmap.get(srcEntryKey + ".id").getValue(row);
                String rowqty = this.getOption().getVariableValue(String.valueOf(pk));//每行本次出库数量
                baseqty = baseqty.add(new BigDecimal(rowqty));

                // The source rows' full secondary and base quantities are totalled only to form
                // the ratio used for the secondary quantity below.
                BigDecimal roworiqtyunit2nd = (BigDecimal) fieldmap.get("qtyunit2nd").getValue(row);//每行总出库辅助数量
                BigDecimal roworibaseqty = (BigDecimal) fieldmap.get("baseqty").getValue(row);//每行总出库主数量
                oriqtyunit2nd = oriqtyunit2nd.add(roworiqtyunit2nd);
                oribaseqty = oribaseqty.add(roworibaseqty);
            }

            entryRow.setValue("baseqty", baseqty);
            // The field named by mainKey gets the same total, so it matches baseqty.
            entryRow.setValue(mainKey, baseqty);

            DynamicObject unit2nd = entryRow.getDataEntity().getDynamicObject("unit2nd");
            // Example: sources totalling 10 base and 4 secondary, pushed at 5 base, give 4 * 5 /
            // 10 = 2, rounded to the secondary unit's precision with the mode from
            // precisionaccount. A missing secondary unit, or a zero original base total that would
            // divide by zero, yields 0.
            if (unit2nd != null && oribaseqty.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal qty2nd = oriqtyunit2nd.multiply(baseqty).divide(oribaseqty, unit2nd.getInt("precision"),
                        PrecisionAccountEnum.getEnumByVal(unit2nd.getInt("precisionaccount")));
                entryRow.setValue("qtyunit2nd", qty2nd);
            } else {
                entryRow.setValue("qtyunit2nd", BigDecimal.ZERO);
            }

        }
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        // 获取单据的entity实体
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        String tgtMainType = this.getTgtMainType().toString();
        // Only the bill headers of the target main entity are processed.
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);
        // 自定义转单扩展，补齐下推的字段的值
        for (int i = 0; i < entitys.length; i++) {
            DynamicObject bill = entitys[i].getDataEntity();
            DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
            // The cache passed to the unit-rate helper is shared by the rows of one bill and
            // created anew for each bill.
            Map<String, String> cacheMap = new HashMap<>(billentry.size());
            // 对每一个entry字段赋值
            for (DynamicObject row : billentry) {
                BigDecimal baseQty = row.getBigDecimal("baseqty");
                Object material = row.get("materialmasterid");
                Long materialmasterid;
                // materialmasterid may hold a loaded object, a raw id or null; it is normalised to
                // a Long, and null becomes 0.
                if (material instanceof DynamicObject) {
                    materialmasterid = (Long) ((DynamicObject) material).getPkValue();
                } else if (material == null) {
                    materialmasterid = 0L;
                } else {
                    materialmasterid = (Long) material;
                }
                DynamicObject baseUnit = row.getDynamicObject("baseunit");
                DynamicObject unit = row.getDynamicObject("unit");
                // The rate stays zero when either unit is missing, which forces qty to zero below.
                BigDecimal unitRate = BigDecimal.ZERO;
                if (unit != null && baseUnit != null) {
                    unitRate = BillUnitAndQtytHelper.getUnitRateConv(materialmasterid,
                            (Long) unit.getPkValue(), (Long) baseUnit.getPkValue(), cacheMap);
                }
                BigDecimal qty = null;
                // qty = baseQty / unitRate, e.g. base 12 at rate 6 gives 2, at the unit's
                // precision and rounding mode. A missing unit, a zero base quantity or a zero rate
                // yields 0 and avoids division by zero.
                if (unit != null && baseQty.compareTo(BigDecimal.ZERO) != 0
                        && unitRate.compareTo(BigDecimal.ZERO) != 0) {
                    qty = baseQty.divide(unitRate, unit.getInt("precision"),
                            PrecisionAccountEnum.getEnumByVal(unit.getInt("precisionaccount")));
                } else {
                    qty = BigDecimal.ZERO;
                }
                row.set("qty", qty);

                // Each remaining and unverified quantity starts equal to the row's full base and
                // unit quantities.
                row.set("remainreturnbaseqty", baseQty);
                row.set("remainreturnqty", qty);
                row.set("remainjoinpricebaseqty", baseQty);
                row.set("remainjoinpriceqty", qty);

                row.set("unverifybaseqty", baseQty);
                row.set("unverifyqty", qty);

                row.set("entrustunverifybaseqty", baseQty);
                row.set("entrustunverifyqty", qty);

            }
        }
    }

}
