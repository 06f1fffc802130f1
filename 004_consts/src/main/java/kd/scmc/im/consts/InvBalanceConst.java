package kd.scmc.im.consts;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Keys of the inventory balance.
 */
public class InvBalanceConst {

	/**
	 * The bills that update the inventory balance, so the close date applies to them. The list
	 * cannot be changed.
	 */
	private static final List<String> BAL_BILL_LIST = Collections.unmodifiableList(Arrays.asList("im_purinbill",
			"im_saloutbill", "im_productinbill", "im_materialreqoutbill", "im_otherinbill", "im_otheroutbill",
			"im_transdirbill", "im_transinbill", "im_transoutbill", "im_adjustbill", "im_assembbill",
			"im_disassemblebill", "im_locationtransfer", "im_invinspectbill", "im_mdc_mftmanuinbill",
			"im_mdc_mftproorder", "im_mdc_mftreturnorder", "im_mdc_mftfeedorder", "im_mdc_omcmplinbill",
			"im_mdc_omoutbill", "im_mdc_omreturnbill", "im_mdc_omfeedbill"));

	/**
	 * The list is unmodifiable: add, remove or set throws UnsupportedOperationException, so copy
	 * it to extend.
	 */
	public static List<String> getBalBillList() {
		return BAL_BILL_LIST;
	}
}
