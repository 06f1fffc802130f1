package kd.scmc.im.consts;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Keys of the cost query configuration.
 */
public class QueryCalCostConst {

	/**
	 * The transform bills: their billentry rows hold afterentity rows that take cost values too.
	 */
	private static final List<String> TRANSFORM_BILL = Collections
			.unmodifiableList(Arrays.asList("im_adjustbill", "im_assembbill", "im_disassemblebill"));

	/**
	 * Unmodifiable. Check a bill with contains on its entity key.
	 */
	public static List<String> getTransformBill() {
		return TRANSFORM_BILL;
	}
}
