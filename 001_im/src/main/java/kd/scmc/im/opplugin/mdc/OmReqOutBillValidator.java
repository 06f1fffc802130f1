/*
 * Checks outsourced requisition bills on audit, entry by entry, against the outsourced order each
 * entry references and against its component row. An entry fails if manubillid is 0, if no
 * pm_om_purorderbill with that id loads, or if that order's billstatus is not C. For orders with
 * status C and an inventory scheme with a transceiver type, the component row named by
 * mainbillentity and mainbillentryid is read. One of two quantity limits is then applied, chosen
 * by the row's control fields and the transceiver type's direction fields. Any other operation key
 * adds no errors.
 */
package kd.scmc.im.opplugin.mdc;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/***
 * 委外领料单校验委外订单
 * 1、只有委外订单为已审核状态才可以审核
 *
 */
public class OmReqOutBillValidator extends AbstractValidator {

    @Override
    public void validate(){

        String Operate = getOperateKey();
        switch (Operate) {
            // 审核
            case "audit":
                for (int i = 0; i < dataEntities.length; i++) {
                    DynamicObject obj = dataEntities[i].getDataEntity();
                    for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
                        DynamicObject entryObj = (DynamicObject) obj.getDynamicObjectCollection("billentry").get(j);
                        // Only these fields are loaded from the order; billstatus is the one read
                        // below.
                        String selectFields = "id,billno,billstatus,transouttypeid,billentry.id,billentry.seq,billentry.material";
                        if (0L == entryObj.getLong("manubillid")) {
                            this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString(
                                "第[%s]行分录委外订单为空，请检查数据的正确性。", "OmReqOutBillValidator_0", "scmc-mm-mdc", new Object[0]),(j+1)));
                        } else {
                            // Each entry loads its order separately, so a bill with many entries
                            // makes one load per entry even when they share an order.
                            DynamicObject manuObj = BusinessDataServiceHelper.loadSingle(entryObj.getLong("manubillid"),
                                "pm_om_purorderbill",selectFields);

                            if (manuObj == null ) {
                                this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString(
                                    "第[%s]行分录委外订单不存在，不允许审核。", "OmReqOutBillValidator_1", "scmc-mm-mdc", new Object[0]),(j+1)));
                            } else if (!"C".equals(manuObj.getString("billstatus"))) {
                                this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString(
                                    "第[%s}]行分录委外订单不为审核状态，不允许审核。", "OmReqOutBillValidator_2", "scmc-mm-mdc", new Object[0]),(j+1)));
                            } else {
                                // 先只校验超额领料区间
                                // 委外领料单 收发类别
                                DynamicObject transObj = obj.getDynamicObject("invscheme").getDynamicObject("transceivertype");
                                // With no transceiver type the quantity checks are skipped and the
                                // entry passes.
                                if (transObj != null)  {
                                    // The type is reloaded by primary key and entity name so that
                                    // bizdirection and transceiver are read from the full record.
                                    transObj = BusinessDataServiceHelper.loadSingle(transObj.getPkValue(), transObj.getDataEntityType().getName());
                                    // Matches the component row whose id equals the entry's
                                    // mainbillentryid, within the entity named by mainbillentity.
                                    QFilter qf1 = new QFilter("stockentry.id", "=", entryObj.getLong("mainbillentryid"));
                                    new QFilter("stockentry.overissuecontrl", "=", "B");
                                    // An empty or null mainbillentity is reported as a missing
                                    // source bill. A name with no matching row passes silently,
                                    // since exists returns false.
                                    if (null != entryObj.getString("mainbillentity") && !"".equals(entryObj.getString("mainbillentity"))) {
                                        boolean exists = QueryServiceHelper.exists(entryObj.getString("mainbillentity"), new QFilter[] {qf1});
                                        if (exists) {
                                            DynamicObject stockObj = QueryServiceHelper.queryOne(entryObj.getString("mainbillentity"), "id,"
                                                    + "stockentry.overissuecontrl,stockentry.extraratioqty,stockentry.actissueqty,stockentry.rejectedqty,stockentry.feedingqty,"
                                                    + "stockentry.scrapqty,stockentry.iscannegative", new QFilter[] {qf1});
                                            // Each quantity equal to zero at any scale, such as
                                            // 0.000, is replaced by BigDecimal.ZERO; other values
                                            // are kept as read.
                                            BigDecimal actQty = stockObj.getBigDecimal("stockentry.actissueqty").compareTo(BigDecimal.ZERO) == 0? BigDecimal.ZERO : stockObj.getBigDecimal("stockentry.actissueqty");
                                            BigDecimal rejQty = stockObj.getBigDecimal("stockentry.rejectedqty").compareTo(BigDecimal.ZERO) == 0? BigDecimal.ZERO : stockObj.getBigDecimal("stockentry.rejectedqty");
                                            BigDecimal feedQty = stockObj.getBigDecimal("stockentry.feedingqty").compareTo(BigDecimal.ZERO) == 0? BigDecimal.ZERO : stockObj.getBigDecimal("stockentry.feedingqty");
                                            BigDecimal scrQty = stockObj.getBigDecimal("stockentry.scrapqty").compareTo(BigDecimal.ZERO) == 0? BigDecimal.ZERO : stockObj.getBigDecimal("stockentry.scrapqty");
                                            BigDecimal extraratioQty = stockObj.getBigDecimal("stockentry.extraratioqty").compareTo(BigDecimal.ZERO) == 0? BigDecimal.ZERO : stockObj.getBigDecimal("stockentry.extraratioqty");
                                            // 超额领料 out：实发+补料-退料-废料
                                            if ("B".equals(stockObj.getString("stockentry.overissuecontrl")) &&
                                                    "0".equals(transObj.getString("bizdirection")) && "1".equals(transObj.getString("transceiver"))) {
                                                // Over-issue rule: baseqty + actissueqty +
                                                // feedingqty - rejectedqty - scrapqty must not
                                                // exceed extraratioqty. For example, 5 + 10 + 2 - 1
                                                // - 0 = 16 against a limit of 15 fails. A baseqty of
                                                // 4 gives 15, equal to the limit, and passes,
                                                // because only a result above the limit is rejected.
                                                int decimal = entryObj.getBigDecimal("baseqty").add(actQty).add(feedQty).subtract(rejQty).subtract(scrQty).
                                                        compareTo(extraratioQty);
                                                if (decimal > 0) {
                                                    // Numbers are shown with stripTrailingZeros and
                                                    // toPlainString, so 10.00 prints as 10 rather than
                                                    // 10.00 or 1E+1.
                                                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString(
                                                        "第[%1$s]行分录出库基本数量[%2$s]+组件清单实发数量[%3$s]-组件清单退料数量[%4$s]+组件清单补料数量[%5$s]-组件清单报废数量[%6$s]"
                                                            + "超过组件清单领料上限数量[%7$s]，不允许审核。", "OmReqOutBillValidator_4", "scmc-mm-mdc", new Object[0]),
                                                            (j+1),entryObj.getBigDecimal("baseqty").stripTrailingZeros().toPlainString(),
                                                            actQty.stripTrailingZeros().toPlainString(),rejQty.stripTrailingZeros().toPlainString(),
                                                            feedQty.stripTrailingZeros().toPlainString(),scrQty.stripTrailingZeros().toPlainString(),
                                                            extraratioQty.stripTrailingZeros().toPlainString()));
                                                }
                                            } else if (Boolean.FALSE.equals(stockObj.get("stockentry.iscannegative")) &&
                                                    "1".equals(transObj.getString("bizdirection")) && "0".equals(transObj.getString("transceiver"))) {
                                                // Return rule, used only when iscannegative is
                                                // exactly Boolean.FALSE (a null value skips it):
                                                // baseqty + rejectedqty - feedingqty must not exceed
                                                // actissueqty. For example, 3 + 2 - 1 = 4 against an
                                                // issued 4 passes, while a baseqty of 4 gives 5 and
                                                // fails.
                                                BigDecimal decimal1 = entryObj.getBigDecimal("baseqty").add(rejQty).subtract(feedQty);
                                                if (decimal1.compareTo(actQty) > 0) {
                                                    this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString(
                                                            "第[%1$s]行分录退料数量[%2$s]-组件清单补料数量[%3$s]超过组件清单实发数量[%4$s]，不允许审核。",
                                                                    "OmReqOutBillValidator_5", "scmc-mm-mdc", new Object[0]),
                                                            (j+1),entryObj.getBigDecimal("baseqty").stripTrailingZeros().toPlainString(),
                                                            feedQty.stripTrailingZeros().toPlainString(),
                                                            actQty.stripTrailingZeros().toPlainString()));
                                                }
                                            }
                                        }
                                    } else {
                                        this.addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString(
                                                "第[%s]行分录来源单据为空，请检查数据的正确性。", "OmReqOutBillValidator_3", "scmc-mm-mdc", new Object[0]),(j+1)));
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

}
