package kd.scmc.im.business.helper;

/**
 * 值改变事件开关：当前线程置为 false 时，表单插件不处理值改变（null 视为开启）
 */
public class DataChangeHelper {

	/**
	 * Pooled threads keep the value, so reset or remove it in a finally block after setting it to
	 * false.
	 */
	public static final ThreadLocal<Boolean> triggerChangeEventLocal = new ThreadLocal<>();
}
