/*
 * Checks the inventory-balancing license before a form opens and cancels the opening when the
 * check fails.
 */
package kd.scmc.im.formplugin.balanceinv.helper;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.service.license.LicenseCheckResult;
import kd.bos.service.license.LicenseService;

/**
 * 库存均衡（利库）相关表单的公共处理。
 */
public final class BalanceInvFormHelper {

	/** 利库功能所属应用 */
	private static final String APP_ID = "im";

	/** 利库功能的许可项 */
	private static final String LICENSE_FEATURE = "balanceinv";

	/**
	 * Only static helpers, so there are no instances.
	 */
	private BalanceInvFormHelper() {
	}

	/**
	 * 许可控制：打开利库表单前检查许可，未通过时取消打开并提示原因。
	 */
	public static void checkLicense(PreOpenFormEventArgs e) {
		LicenseCheckResult result = LicenseService.checkFeature(APP_ID, LICENSE_FEATURE);
		// On failure, cancels the opening and shows the license service's message; a passed check
		// leaves the event unchanged.
		if (!result.isPass()) {
			e.setCancel(true);
			e.setCancelMessage(result.getMessage());
		}
	}
}
