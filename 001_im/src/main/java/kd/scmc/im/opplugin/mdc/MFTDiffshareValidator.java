/*
 * On audit, and only when BackDiffShareAuxMatchUtil.checkUserAuxSet is true, checks each entry of
 * every non-charge-off bill that has both an aux property and a material. For each such entry it
 * queries real-time balance rows of that material, limited to the entry's warehouse when one is
 * set and to rows whose available quantity covers the entry's base quantity. It then asks
 * matchAuxStockGreaterOrder whether any returned row matches the entry's aux property id. Each
 * entry with no matching row adds one error to its bill.
 */
package kd.scmc.im.opplugin.mdc;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.opplugin.mdc.utils.BackDiffShareAuxMatchUtil;

/**
 * 差异分摊按辅助属性（生产差异分摊参数“按辅助属性分摊”勾选）时，审核生产领料单：带辅助属性的领料分录，
 * 其仓库中须有包含这些辅助属性且可用量足够的库存。
 */
public class MFTDiffshareValidator extends AbstractValidator {

	@Override
	public void validate() {
		if (!"audit".equals(getOperateKey()) || !BackDiffShareAuxMatchUtil.checkUserAuxSet()) {
			return;
		}
		for (int i = 0; i < dataEntities.length; i++) {
			DynamicObject bill = dataEntities[i].getDataEntity();
			if (bill.getBoolean("ischargeoff")) {
				continue;
			}
			// j counts every entry, skipped ones included, so the row number in the message is the
			// entry's position in the bill.
			int j = 0;
			for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
				j++;
				DynamicObject auxpty = entry.getDynamicObject("auxpty");
				DynamicObject material = entry.getDynamicObject("material");
				if (auxpty == null || material == null) {
					continue;
				}
				BigDecimal need = entry.getBigDecimal("baseqty");
				DynamicObject master = material.getDynamicObject("masterid");
				// Filters on the master material's pk when masterid is set, otherwise on the
				// material's own pk.
				QFilter filter = new QFilter("material", "=", master == null ? material.getPkValue() : master.getPkValue());
				// Without a warehouse on the entry, balance in any warehouse can satisfy it.
				if (entry.getDynamicObject("warehouse") != null) {
					filter.and(new QFilter("warehouse", "=", entry.getDynamicObject("warehouse").getPkValue()));
				}
				// The quantity test is applied per balance row, so one row must cover the whole
				// need; quantities spread over several rows are not added up.
				filter.and(new QFilter("avbbaseqty", ">=", need));
				boolean matched = false;
				for (DynamicObject stock : QueryServiceHelper.query("im_inv_realbalance", "avbbaseqty,auxptyvalue",
						new QFilter[] {filter})) {
					if (BackDiffShareAuxMatchUtil.matchAuxStockGreaterOrder(stock, String.valueOf(auxpty.getPkValue()))) {
						matched = true;
						break;
					}
				}
				if (!matched) {
					addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString(
							"第%1$d行分录没有满足辅助属性的可用库存，审核失败。", "MFTDiffshareValidator_0", "scmc-mm-mdc"), j));
				}
			}
		}
	}
}
