/*
 * Prepares the unbackflush operation by listing the bill header and entry fields to load, then
 * attaches the UnBackFlushOpValidator. The validator does the real work on the loaded bills, so it
 * can only read fields that this load list supplies.
 */
package kd.scmc.im.opplugin.mdc;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 反倒冲操作插件：加载所需字段并注册反倒冲校验器
 */
public class UnBackFlushOp extends AbstractOperationServicePlugIn {
	private static final String KEY_BILLNO = "billno";
	private static final String KEY_BACKFLUSHSTATUS = "backflushstatus";

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Adding the key constants alongside plain literals keeps the field list in step with the
		// validator, which reads invscheme, billentry rows and their backflushstatus, so those
		// values are loaded before validation runs.
		e.getFieldKeys().add("billstatus");
		e.getFieldKeys().add(KEY_BILLNO);
		e.getFieldKeys().add("biztype");
		e.getFieldKeys().add("invscheme");
		e.getFieldKeys().add("manubill");
		e.getFieldKeys().add("manubillid");
		e.getFieldKeys().add("manuentry");
		e.getFieldKeys().add("manuentryid");
		e.getFieldKeys().add("producttype");
		e.getFieldKeys().add("qualitystatus");
		e.getFieldKeys().add("material");
		e.getFieldKeys().add("qty");
		e.getFieldKeys().add("receivalqty");
		e.getFieldKeys().add("receivedqty");
		e.getFieldKeys().add("warehouse");
		e.getFieldKeys().add("location");
		e.getFieldKeys().add("mainbillid");
		e.getFieldKeys().add("mainbillentryseq");
		e.getFieldKeys().add("mainbillentryid");
		e.getFieldKeys().add("productionorg");
		e.getFieldKeys().add("srcbillnumber");
		e.getFieldKeys().add("srcbillentity");
		e.getFieldKeys().add("srcbillid");
		e.getFieldKeys().add("srcbillentryseq");
		e.getFieldKeys().add("srcbillentryid");
		e.getFieldKeys().add("mainbillnumber");
		e.getFieldKeys().add("mainbillentity");
		e.getFieldKeys().add(KEY_BACKFLUSHSTATUS);
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// A new validator instance is registered on each call, so no validator state is carried
		// from one operation run to the next.
		e.addValidator(new UnBackFlushOpValidator());
	}
}
