package kd.scmc.im.consts;

/**
 * Keys of the inventory account.
 */
public class InvAccConst {

	/**
	 * The real-time inventory balance entity, whose update rules and columns define the account.
	 */
	private static final String BAL_TB = "im_inv_realbalance";

	public static String getBalTb() {
		return BAL_TB;
	}
}
