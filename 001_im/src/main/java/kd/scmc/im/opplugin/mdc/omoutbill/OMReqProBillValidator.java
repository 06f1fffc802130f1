/*
 * Validates outsourced material requisition and return bills when they are submitted, audited,
 * unaudited or charged against. validate first gathers the main bill entry ids from every entry of
 * every bill in the batch. Depending on the operation, it then either checks only the backflush
 * rule or passes those ids to calcPickingNum. calcPickingNum loads the matching outsourced
 * component-list stock rows in one lookup for the whole batch and works out each entry's
 * in-process quantity. When that quantity comes out negative, it adds a warning or an error
 * according to the transaction type's return control.
 */
package kd.scmc.im.opplugin.mdc.omoutbill;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.common.mdc.enums.OperateEnum;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;

/**
 * OMReqProBillValidator.
 * 委外领退料单检验器
 *
 */
public class OMReqProBillValidator extends AbstractValidator {
    private static final Log logger = LogFactory.getLog(OMReqProBillValidator.class);

    @Override
    public void validate() {
        String operate = getOperateKey();
        // A set, so entries that point at the same main bill entry contribute one id and each
        // component-list row is fetched once; 10 is only the initial capacity.
        Set<Long> mainBillEntryId = new HashSet<>(10);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
                mainBillEntryId.add(entryObj.getLong("mainbillentryid"));
            }
        }
        // Operation keys other than the four listed add no message at all.
        switch (operate) {
            case "audit":
            case "submit":
                // 只有退料单在提交、审核时计算在制数量
                if (!"im_mdc_omreturnbill".equals(this.entityKey)) {
                    return;
                }
                calcPickingNum(operate, mainBillEntryId);
                break;
            case "unaudit":
                // 倒冲的退料单不能手工反审核
                if ("im_mdc_omreturnbill".equals(this.entityKey)) {
                    for (int i = 0; i < dataEntities.length; i++) {
                        ExtendedDataEntity extendedDataEntity = dataEntities[i];
                        DynamicObject dataEntity = extendedDataEntity.getDataEntity();

                        // The error needs both a manual call, marked by the presence of the
                        // ismanual option variable whatever its value, and a bill flagged as
                        // backflushed; either condition alone passes.
                        if (this.getOption().containsVariable("ismanual") && dataEntity.getBoolean("isbackflush")) {
                            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("倒冲委外退料单，不允许手工反审核。",
                                "OMReqProBillValidator_10", "scmc-mm-mdc", new Object[0]));
                        }
                    }
                    // Return bills skip the in-process check on unaudit. Only bills of other
                    // entities reach calcPickingNum below, which runs the same backflush test
                    // through validateinvsheme.
                    return;
                }
                calcPickingNum(operate, mainBillEntryId);
                break;
            case "chargeagainst":
                logger.debug("冲销开始");
                // Charge-against runs the in-process check for every entity key, with no backflush
                // test.
                calcPickingNum(operate, mainBillEntryId);
                break;
            default:
                break;
        }
    }

    /**
     * 校验反审核--遍历每一张单据
     */
    private void validateinvsheme(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();

        // Reached from calcPickingNum only when the operation is unaudit, once per bill before its
        // entries are checked, so it adds at most one error per bill.
        if (this.getOption().containsVariable("ismanual") && dataEntity.getBoolean("isbackflush")) {
            this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("倒冲委外领料单，不允许手工反审核。", "OMReqProBillValidator_7", "scmc-mm-mdc", new Object[0]));
        }
    }

    /**
     * 计算在制数量
     *
     * @param operate       操作
     * @param mainBillEntryId 主单据分录id
     */
    private void calcPickingNum(String operate, Set<Long> mainBillEntryId) {
        // The returned map is keyed by the main bill entry id as a string, which is why the lookup
        // below reads the id with getString while validate collected it with getLong.
        Map<String, Map<String, Object>> mftStock = MftReqOutBillUtil.getMftStockByMainBillEntryIds(mainBillEntryId,
                "om_mftstock");
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i].getDataEntity();
            // 倒冲无法反审核
            if ("unaudit".equals(operate)) {
                validateinvsheme(dataEntities[i]);
            }
            for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                DynamicObject entryObj = obj.getDynamicObjectCollection("billentry").get(j);
                // 基本数量
                BigDecimal qty = entryObj.getBigDecimal("baseqty");
                // 委外组件清单表中的字段
                Map<String, Object> manuObj = mftStock.get(entryObj.getString("mainbillentryid"));
                // A missing component-list row skips only this entry; later entries and later bills
                // in the batch are still checked.
                if (manuObj == null) {
                    // 如果找不到的话可能是还未生成的委外组件清单
                    logger.error("组件清单没有数据");
                    continue;
                }
                // 实发数量
                BigDecimal actissueQty = (BigDecimal) manuObj.get("stockentry.actissueqty");
                // 退料数量
                BigDecimal rejectedQty = (BigDecimal) manuObj.get("stockentry.rejectedqty");
                // 补料数量
                BigDecimal feedingQty = (BigDecimal) manuObj.get("stockentry.feedingqty");
                // 消耗数量
                BigDecimal useQty = (BigDecimal) manuObj.get("stockentry.useqty");
                // 在制:退料 冲减 在制数量、领料 增加 在制数量，补料 减领料 增退料扣减消耗数量
                BigDecimal bigDecimal = actissueQty.subtract(rejectedQty.subtract(qty)).add(feedingQty).subtract(useQty);
                // The bill's ischargeoff flag, not the operation key, chooses between the two
                // formulas.
                if (!obj.getBoolean("ischargeoff")) {
                    // 非冲销操作，在制数量表达式不变
                    bigDecimal = actissueQty.subtract(rejectedQty.add(qty)).add(feedingQty).subtract(useQty);
                }
                logger.debug("领料基本数量" + qty.toPlainString());
                logger.debug("实发数量" + actissueQty.toPlainString());
                logger.debug("退料数量" + rejectedQty.toPlainString());
                logger.debug("补料数量" + feedingQty.toPlainString());
                logger.debug("消耗数量" + useQty.toPlainString());
                logger.debug("在制数量" + bigDecimal.toPlainString());
                // Zero is allowed; only a strictly negative result is checked, and only when the
                // transaction type has isreturn set.
                if (bigDecimal.compareTo(BigDecimal.ZERO) < 0) {
                    DynamicObject transactionType = BusinessDataServiceHelper.loadSingleFromCache(manuObj.get("transactiontypeid"),
                            "mpdm_transactproduct");
                    if (transactionType.getBoolean("isreturn")) {
                        // Return control A adds a warning that lets the user continue, B adds a
                        // blocking error, and any other value adds nothing. In both messages j + 1
                        // turns the zero-based loop index into the one-based row number shown to
                        // the user.
                        if ("A".equals(transactionType.get("returncontrol"))) {
                            String format = String.format(ResManager.loadKDString("第%1$d行分录对应委外组件清单 %2$s第%3$s行分录在制数量为负，是否继续%4$s？",
                                    "OMReqProBillValidator_11", "scmc-mm-mdc", new Object[0]), j + 1,
                                    manuObj.get("billno"), manuObj.get("stockentry.seq"), OperateEnum.getValue(operate));
                            // 提示--是否继续操作
                            this.addWarningMessage(dataEntities[i], format);
                        } else if ("B".equals(transactionType.get("returncontrol"))) {
                            String format = String.format(ResManager.loadKDString("第%1$d行分录对应委外组件清单 %2$s第%3$s行分录在制数量为负，不允许%4$s。",
                                    "OMReqProBillValidator_12", "scmc-mm-mdc", new Object[0]), j + 1,
                                    manuObj.get("billno"), manuObj.get("stockentry.seq"), OperateEnum.getValue(operate));
                            // 提示--不允许操作
                            this.addErrorMessage(dataEntities[i], format);
                        }
                    }
                }
            }
        }
    }
}
