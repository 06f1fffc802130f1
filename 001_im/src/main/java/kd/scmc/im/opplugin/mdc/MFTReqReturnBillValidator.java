/*
 * Blocks audit, submit and charge-off of requisition bills when an entry would drive the
 * work-in-progress quantity of its linked component-list row below zero. validate gathers the
 * main-bill entry ids from the bill entries and sorts them by main-bill entity into one set for
 * pom_mftstock and one for pom_mrostock. calcPickingNum looks up both sets through
 * MftReqOutBillUtil, merges the results into one map and checks each entry. The transaction type's
 * returncontrol decides what a negative result does: A gives a warning and B gives an error.
 */
package kd.scmc.im.opplugin.mdc;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.common.mdc.enums.OperateEnum;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;

public class MFTReqReturnBillValidator extends AbstractValidator {

	private static final Log				logger			= LogFactory.getLog(MFTReqReturnBillValidator.class);

	@Override
	public void validate() {
		try (TraceSpan span = Tracer.create("MFTReqReturnBillValidator", "validate")) {
			String operate = this.getOperateKey();
			// Sets drop duplicate ids, so an entry row shared by several bills or entries is
			// looked up once.
			Set<Long> mainBillEntryId = new HashSet<>(16);
			Set<Long> mroMainBillEntryId = new HashSet<>(16);
			for (int i = 0; i < dataEntities.length; i++) {
				DynamicObject obj = dataEntities[i].getDataEntity();
				for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
					DynamicObject entryObj = (DynamicObject) obj.getDynamicObjectCollection("billentry").get(j);
					// Entries with an id of zero or less, or whose main-bill entity is neither of
					// the two, never reach the lookup, so calcPickingNum later skips them.
					if (entryObj.getLong("mainbillentryid") > 0) {
						if ("pom_mftstock".equals(entryObj.getString("mainbillentity"))) {
							mainBillEntryId.add(entryObj.getLong("mainbillentryid"));
						} else if ("pom_mrostock".equals(entryObj.getString("mainbillentity"))) {
							mroMainBillEntryId.add(entryObj.getLong("mainbillentryid"));
						}
					}
				}
			}
			// Any other operation key runs no quantity check.
			switch (operate) {
			case "audit":
				calcPickingNum(operate, mainBillEntryId, mroMainBillEntryId);
				break;
			case "submit":
				calcPickingNum(operate, mainBillEntryId, mroMainBillEntryId);
				break;
			case "chargeagainst":
				logger.error("冲销开始");
				calcPickingNum(operate, mainBillEntryId, mroMainBillEntryId);
				break;	
			}
		}
	}

	private void calcPickingNum(String operate, Set<Long> mainBillEntryId, Set<Long> mroMainBillEntryId) {
		// When both lookups return the same key, putAll keeps the pom_mrostock value.
		Map<String, Map<String, Object>> mftStock = MftReqOutBillUtil.getMftStockByMainBillEntryIds(mainBillEntryId,
				"pom_mftstock");
		mftStock.putAll(MftReqOutBillUtil.getMftStockByMainBillEntryIds(mroMainBillEntryId,
				"pom_mrostock"));
		for (int i = 0; i < dataEntities.length; i++) {
			DynamicObject obj = dataEntities[i].getDataEntity();
			for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
				DynamicObject entryObj = (DynamicObject) obj.getDynamicObjectCollection("billentry").get(j);
				// Taking abs makes the check work the same whether baseqty is stored positive or
				// negative.
				BigDecimal qty = entryObj.getBigDecimal("baseqty").abs(); // 领料数量
				//生产组件清单
				Map<String, Object> manuObj = mftStock.get(entryObj.getString("mainbillentryid"));
				// An entry without a matching component-list row is skipped; later entries and
				// later bills are still checked.
				if (manuObj == null) {
					continue;
				}
				//在制数量=实发数量-（退料数量-领料数量）+超领数量-已用数量
				//实发数量
				BigDecimal actissueQty = (BigDecimal) manuObj.get("stockentry.actissueqty");
				//退料数量
				BigDecimal rejectedQty = (BigDecimal) manuObj.get("stockentry.rejectedqty");
				//超领数量
				BigDecimal feedingQty = (BigDecimal) manuObj.get("stockentry.feedingqty");
				//已用数量
				BigDecimal useQty = (BigDecimal) manuObj.get("stockentry.useqty");
				// This first formula is kept only for charge-off bills and adds qty back; for
				// example, actissue 10, rejected 3, qty 8, feeding 0 and used 0 give 10-(3-8)=15.
				BigDecimal wipQty = actissueQty.subtract(rejectedQty.subtract(qty)).add(feedingQty).subtract(useQty);

				if(!obj.getBoolean("ischargeoff")){
					// For a normal bill the entry adds to the returned amount; the same numbers
					// give 10-(3+8)+0-0=-1, which is negative.
					wipQty = actissueQty.subtract(rejectedQty.add(qty)).add(feedingQty).subtract(useQty);
				}
				// 在制数量小于0
				if (wipQty.compareTo(BigDecimal.ZERO) < 0
						&& (boolean) manuObj.get("transactiontypeid.isreturn")) {
					// Any returncontrol value other than A or B lets the negative quantity pass
					// without a message.
					if ("A".equals(manuObj.get("transactiontypeid.returncontrol"))) {
						// The message shows the 1-based entry row, the component-list bill number,
						// that list's stockentry.seq and the display name of the operation.
						addWarningMessage(dataEntities[i], String.format(ResManager.loadKDString(
								"第%1$d行分录对应生产组件清单%2$s第%3$d行分录在制数量为负，是否继续%4$s？", "MFTReqReturnBillValidator_4",
								"scmc-mm-mdc", new Object[0]), j + 1, manuObj.get("billno"),
								manuObj.get("stockentry.seq"), OperateEnum.getValue(operate)));
					} else if ("B".equals(manuObj.get("transactiontypeid.returncontrol"))) {
						addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString(
								"第%1$d行分录对应生产组件清单%2$s第%3$d行分录在制数量为负，不允许%4$s。", "MFTReqReturnBillValidator_5",
								"scmc-mm-mdc", new Object[0]), j + 1, manuObj.get("billno"),
								manuObj.get("stockentry.seq"), OperateEnum.getValue(operate)));
					}
				}
			}
		}
	}
}
