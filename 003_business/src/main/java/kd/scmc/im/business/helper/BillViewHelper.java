/*
 * Thin wrappers that ask the form view to redraw one entry row, or a field and its companion
 * fields on a row.
 */
package kd.scmc.im.business.helper;

import kd.bos.form.IFormView;

/**
 * 单据界面刷新：在 beginInit/endInit 中赋值后手工刷新行或字段
 */
public class BillViewHelper {

	/** 刷新分录的一行 */
	public static void updateViewRow(IFormView view, int row, String entryKey) {
		view.updateView(entryKey, row);
	}

	/** 刷新分录行上的字段（及其他一并刷新的字段） */
	public static void updateViewField(IFormView view, int row, String fieldKey, String[] otherFieldKeys) {
		view.updateView(fieldKey, row);
		// Null companion keys mean only the main field is refreshed.
		if (otherFieldKeys != null) {
			for (String key : otherFieldKeys) {
				view.updateView(key, row);
			}
		}
	}
}
