/*
 * Warns or blocks returns that would drive a component-list entry's work-in-process quantity below
 * zero. Like the feed validator, it first collects entry ids from all bills, then loads the
 * component-list rows in one batch keyed by id text, then checks each entry. The transaction type
 * linked to the component list decides whether a negative result gives a warning, an error or
 * nothing.
 */
package kd.scmc.im.opplugin.mdc;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.im.common.mdc.enums.OperateEnum;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;

/**
 * 委外退料单审核：退料后委外组件清单的在制数量（实发 - 退料 - 本次退料 + 补料 - 已用）为负时，按事务类型的退料控制
 * 提示（A）或不允许（B）。
 */
public class OMReqReturnBillValidator extends AbstractValidator {

	@Override
	public void validate() {
		String operate = getOperateKey();
		Set<Long> mainBillEntryIds = new HashSet<>(16);
		for (int i = 0; i < dataEntities.length; i++) {
			for (DynamicObject entryObj : dataEntities[i].getDataEntity().getDynamicObjectCollection("billentry")) {
				// Only positive ids are sent to the query.
				if (entryObj.getLong("mainbillentryid") > 0) {
					mainBillEntryIds.add(entryObj.getLong("mainbillentryid"));
				}
			}
		}
		Map<String, Map<String, Object>> mftStock = MftReqOutBillUtil.getMftStockByMainBillEntryIds(mainBillEntryIds, "om_mftstock");
		for (int i = 0; i < dataEntities.length; i++) {
			DynamicObject obj = dataEntities[i].getDataEntity();
			int j = 0;
			for (DynamicObject entryObj : obj.getDynamicObjectCollection("billentry")) {
				j++;
				Map<String, Object> stockObj = mftStock.get(entryObj.getString("mainbillentryid"));
				// Unlike feeding, an entry without a component-list row gets no message here.
				if (stockObj == null) {
					continue;
				}
				BigDecimal qty = entryObj.getBigDecimal("baseqty").abs();
				// Work in process after this return: issued − (rejected + this return) + fed −
				// used. For example, 10 − (2 + 5) + 1 − 6 = −2, which triggers the control below.
				BigDecimal wipQty = ((BigDecimal) stockObj.get("stockentry.actissueqty"))
						.subtract(((BigDecimal) stockObj.get("stockentry.rejectedqty")).add(qty))
						.add((BigDecimal) stockObj.get("stockentry.feedingqty"))
						.subtract((BigDecimal) stockObj.get("stockentry.useqty"));
				// A non-negative result needs no message, and neither does a transaction type
				// whose isreturn is not exactly TRUE; a null isreturn counts as false.
				if (wipQty.compareTo(BigDecimal.ZERO) >= 0 || !Boolean.TRUE.equals(stockObj.get("transactiontypeid.isreturn"))) {
					continue;
				}
				Object control = stockObj.get("transactiontypeid.returncontrol");
				// "A" adds a warning the user may confirm past, "B" adds a blocking error, and any
				// other control value adds nothing.
				if ("A".equals(control)) {
					addWarningMessage(dataEntities[i], String.format(ResManager.loadKDString(
							"第%1$d行分录对应委外组件清单%2$s第%3$s行分录在制数量为负，是否继续%4$s？", "OMReqReturnBillValidator_0",
							"scmc-mm-mdc"), j, stockObj.get("billno"), stockObj.get("stockentry.seq"), OperateEnum.getValue(operate)));
				} else if ("B".equals(control)) {
					addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString(
							"第%1$d行分录对应委外组件清单%2$s第%3$s行分录在制数量为负，不允许%4$s。", "OMReqReturnBillValidator_1",
							"scmc-mm-mdc"), j, stockObj.get("billno"), stockObj.get("stockentry.seq"), OperateEnum.getValue(operate)));
				}
			}
		}
	}
}
