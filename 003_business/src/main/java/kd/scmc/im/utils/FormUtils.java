package kd.scmc.im.utils;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormUtils {

	/**
	 * Makes the plug-in (a before-F7-select listener) listen to the pickers of the base data
	 * fields; keys without such a field on the form are skipped.
	 */
	public static void addF7Listener(AbstractFormPlugin plugin, String[] keys) {
		// A plug-in that is not a listener is ignored, so the cast below cannot fail.
		if (!(plugin instanceof BeforeF7SelectListener)) {
			return;
		}
		for (String key : keys) {
			Object control = plugin.getControl(key);
			// A missing control, or one that is not a base data field, is skipped.
			if (control instanceof BasedataEdit) {
				((BasedataEdit) control).addBeforeF7SelectListener((BeforeF7SelectListener) plugin);
			}
		}
	}

	/** The key of the operation about to run, or an empty string when the source is no form operation. */
	public static String getOpKey(BeforeDoOperationEventArgs args) {
		Object source = args.getSource();
		if (source instanceof FormOperate) {
			String key = ((FormOperate) source).getOperateKey();
			// A null key becomes "", so callers can compare it with equals without a null check.
			return key == null ? "" : key;
		}
		return "";
	}
}
