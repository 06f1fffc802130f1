package kd.scmc.im.consts;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Bill-level keys shared by the inventory bills.
 */
public class InvBillConst {

	/**
	 * The fields an inventory bill must carry for the inventory account (balance) update: the
	 * header's org and dates, and each billentry row's dimensions and quantities. The list cannot
	 * be changed.
	 */
	private static final List<String> SELECTOR_LIST_FOR_ACC = Collections.unmodifiableList(Arrays.asList("org",
			"billno", "biztime", "bookdate", "billstatus", "billtype", "biztype", "invscheme", "billentry.ownertype",
			"billentry.owner", "billentry.keepertype", "billentry.keeper", "billentry.invstatus",
			"billentry.invtype", "billentry.material", "billentry.auxpty", "billentry.warehouse",
			"billentry.location", "billentry.lot", "billentry.lotnumber", "billentry.producedate",
			"billentry.expirydate", "billentry.project", "billentry.baseunit", "billentry.baseqty", "billentry.unit",
			"billentry.qty", "billentry.unit2nd", "billentry.qtyunit2nd", "billentry.entrycomment"));

	/**
	 * A name without a prefix is a header field; billentry.x is field x of the billentry rows. The
	 * list is unmodifiable.
	 */
	public static List<String> getSelectorListForAcc() {
		return SELECTOR_LIST_FOR_ACC;
	}
}
