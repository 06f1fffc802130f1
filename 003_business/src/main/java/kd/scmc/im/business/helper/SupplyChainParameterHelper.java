/*
 * Checks whether a supply-chain application parameter is switched on by passing its code to the
 * shared parameter lookup, along with one fixed parameter entity.
 */
package kd.scmc.im.business.helper;

/**
 * 供应链应用级参数（如 INV0004 业务日期与记账日期一致、INV0008 关账后记账日期顺延一天）
 */
public class SupplyChainParameterHelper {

	private static final String SCM_PARAM_ENTITY = "sbs_scmcapplevelparam";

	public static boolean getEnableScmParam(String number) {
		return SystemCallParamHelper.isEnable(SCM_PARAM_ENTITY, number);
	}
}
