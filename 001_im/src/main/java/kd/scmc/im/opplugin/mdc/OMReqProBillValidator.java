/*
 * On unaudit of outsourcing requisition bills, this rejects manual unaudit of backflush bills and
 * checks each entry against its outsourcing component list. For each entry it loads the
 * om_componentlist bill by mainbillid and finds the stock entry whose primary key equals
 * mainbillentryid. It then computes work-in-progress as actual issue minus rejected minus used
 * plus feeding minus the entry quantity. A negative result on a return-type transaction gives a
 * warning for control A or an error for control B. Every other operation passes.
 */
package kd.scmc.im.opplugin.mdc;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.common.mdc.enums.OperateEnum;

public class OMReqProBillValidator extends AbstractValidator {

	public void validate() {
		String operate = this.getOperateKey();
		switch (operate) {
		case "unaudit":
			for (int i = 0; i < dataEntities.length; i++) {
				DynamicObject obj = dataEntities[i].getDataEntity();
				// The manual-unaudit check runs first for each bill, and its error does not stop
				// the entry checks that follow.
				validateinvsheme(dataEntities[i]);
				for (int j = 0; j < obj.getDynamicObjectCollection("billentry").size(); j++) {
					DynamicObject entryObj = (DynamicObject) obj.getDynamicObjectCollection("billentry").get(j);
					BigDecimal qty = entryObj.getBigDecimal("baseqty").abs(); // 领料数量
					Long mainbillentryid = entryObj.getLong("mainbillentryid");
					// One load is made per entry, filtered by the component-list id, so the first
					// returned bill is the only candidate.
					QFilter qf=new QFilter("id", "=", entryObj.getLong("mainbillid"));
					DynamicObject[] manuObj = BusinessDataServiceHelper.load("om_componentlist",
							"id,billno,transactiontypeid,wipqty,actissueqty,rejectedqty,feedingqty,useqty", new QFilter[] { qf });
					if (manuObj == null || manuObj.length == 0) {
						// A missing component list skips only this entry; later entries and
						// bills are still checked.
						continue;
					}
					DynamicObjectCollection stockEntry = manuObj[0].getDynamicObjectCollection("stockentry");
					for(int k = 0;k<stockEntry.size();k++){
						
						// Stock entries are matched by primary key; if no row matches, the entry
						// adds no message.
						if (mainbillentryid.equals(((DynamicObject) stockEntry.get(k)).getPkValue())) {
							//在制数量=实发数量-退料数量-已用数量+超领数量-领料数量
							//实发数量
							BigDecimal actissueQty = ((DynamicObject) stockEntry.get(k)).getBigDecimal("actissueqty");
							//退料数量
							BigDecimal rejectedQty = ((DynamicObject) stockEntry.get(k)).getBigDecimal("rejectedqty");
							//超领数量
							BigDecimal feedingQty = ((DynamicObject) stockEntry.get(k)).getBigDecimal("feedingqty");
							//已用数量
							BigDecimal useQty = ((DynamicObject) stockEntry.get(k)).getBigDecimal("useqty");
						    // Example: actual issue 10, rejected 2, used 5, feeding 1 and entry
						    // quantity 5 give 10-2-5+1-5=-1, which triggers the return-control
						    // check.
						    BigDecimal bigDecimal = actissueQty.subtract(rejectedQty).subtract(useQty).add(feedingQty).subtract(qty);
							if (bigDecimal.compareTo(BigDecimal.ZERO) < 0) {
								DynamicObject transactionType = manuObj[0].getDynamicObject("transactiontypeid");
								if(transactionType.getBoolean("isreturn")) {
									if("A".equals(transactionType.get("returncontrol"))) {
										// Here k+1 is the stock entry's position in the loaded
										// collection, not a stored sequence field.
										addWarningMessage(dataEntities[i], String.format(ResManager.loadKDString(
												"第%1$d行分录对应委外组件清单 %2$s第%3$d行分录在制数量为负，是否继续%4$s？", "OMReqProBillValidator_8",
												"scmc-mm-mdc", new Object[0]), j + 1, manuObj[0].getString("billno"),k + 1, OperateEnum.getValue(operate)));
									} else if("B".equals(transactionType.get("returncontrol"))) {
										addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString(
												"第%1$d行分录对应委外组件清单 %2$s第%3$d行分录在制数量为负，不允许%4$s。", "OMReqProBillValidator_9",
												"scmc-mm-mdc", new Object[0]), j + 1, manuObj[0].getString("billno"),k + 1, OperateEnum.getValue(operate)));
									}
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

	/**
	 * An error is added only when the operation option carries the ismanual variable and the bill
	 * is flagged isbackflush.
	 */
	private void validateinvsheme(ExtendedDataEntity extendedDataEntity) {
		DynamicObject dataEntity = extendedDataEntity.getDataEntity();
		//手工反审核
		if (this.getOption().containsVariable("ismanual") && dataEntity.getBoolean("isbackflush")) {
			// 倒冲委外领料单，不支持手工反审核
			this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("倒冲委外领料单，不允许手工反审核。", "OMReqProBillValidator_7", "scmc-mm-mdc", new Object[0]));
		}
	}
}
