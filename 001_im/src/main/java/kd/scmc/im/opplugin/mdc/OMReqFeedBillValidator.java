/*
 * Checks each feed entry against its outsourced component-list entry in two passes. The first pass
 * gathers every mainbillentryid so that MftReqOutBillUtil loads all component-list rows in one
 * call. The second pass looks each entry up in the returned map, which is keyed by the id's string
 * form, and adds errors to the owning bill.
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
 * 委外补料单审核：补料对应的委外组件清单分录必须存在；组件不可超发（超发控制 B）时，补料数量加已补料数量
 * 不能超过驳回数量。
 */
public class OMReqFeedBillValidator extends AbstractValidator {

	@Override
	public void validate() {
		String operate = getOperateKey();
		Set<Long> mainBillEntryIds = new HashSet<>(16);
		for (int i = 0; i < dataEntities.length; i++) {
			for (DynamicObject entryObj : dataEntities[i].getDataEntity().getDynamicObjectCollection("billentry")) {
				mainBillEntryIds.add(entryObj.getLong("mainbillentryid"));
			}
		}
		Map<String, Map<String, Object>> mftStock = MftReqOutBillUtil.getMftStockByMainBillEntryIds(mainBillEntryIds, "om_mftstock");
		for (int i = 0; i < dataEntities.length; i++) {
			int j = 0;
			for (DynamicObject entryObj : dataEntities[i].getDataEntity().getDynamicObjectCollection("billentry")) {
				j++;
				// The map is keyed by the id as text, which is why the lookup uses getString.
				Map<String, Object> stockObj = mftStock.get(entryObj.getString("mainbillentryid"));
				// A missing component-list row is an error, and the quantity check is skipped for
				// that entry.
				if (stockObj == null) {
					addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第%1$d行分录没有对应的委外组件清单，不允许%2$s。",
							"OMReqFeedBillValidator_0", "scmc-mm-mdc"), j, OperateEnum.getValue(operate)));
					continue;
				}
				// Quantity after this feed: the absolute value of the entered quantity plus what
				// was already fed. For example, feeding 5 with 3 already fed gives 8, which fails
				// against a rejected quantity of 7 when control is "B".
				BigDecimal feed = entryObj.getBigDecimal("baseqty").abs().add((BigDecimal) stockObj.get("stockentry.feedingqty"));
				BigDecimal rejected = (BigDecimal) stockObj.get("stockentry.rejectedqty");
				// Only over-issue control "B" limits the amount; with any other value every
				// quantity passes.
				if ("B".equals(stockObj.get("stockentry.overissuecontrl")) && feed.compareTo(rejected) > 0) {
					addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString(
							"第%1$d行分录补料数量超过委外组件清单%2$s第%3$s行分录的驳回数量，不可超发，不允许%4$s。", "OMReqFeedBillValidator_1",
							"scmc-mm-mdc"), j, stockObj.get("billno"), stockObj.get("stockentry.seq"), OperateEnum.getValue(operate)));
				}
			}
		}
	}
}
