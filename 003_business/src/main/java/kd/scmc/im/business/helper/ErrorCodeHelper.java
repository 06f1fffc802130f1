package kd.scmc.im.business.helper;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 在插件的界面上提示消息
 */
public class ErrorCodeHelper {

	/**
	 * @param message   消息
	 * @param format    "y" 时用 args 格式化消息
	 * @param showType  tip 提示、error 错误、success 成功，其他为消息框
	 * @param title     标题（消息框）
	 * @param args      格式化参数
	 * @param seconds   提示显示秒数
	 * @param callBackId 回调标识（不回调时为空）
	 * @param callBackParam 回调参数
	 * @param option    其他选项
	 * @param plugin    发起提示的插件
	 */
	public static void showErrorCode(String message, String format, String showType, String title, Object[] args,
			int seconds, String callBackId, Object callBackParam, Object option, AbstractFormPlugin plugin) {
		IFormView view = plugin.getView();
		// Only "y" (in any case) with non-null args formats the message; otherwise it is shown as
		// is, % signs included.
		String msg = "y".equalsIgnoreCase(format) && args != null ? String.format(message, args) : message;
		if ("tip".equals(showType)) {
			view.showTipNotification(msg);
		} else if ("error".equals(showType)) {
			view.showErrorNotification(msg);
		} else if ("success".equals(showType)) {
			view.showSuccessNotification(msg);
		} else {
			// The title is used only for the message box, as a "title: " prefix.
			view.showMessage(title == null ? msg : title + ": " + msg);
		}
	}
}
