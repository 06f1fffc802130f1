// Stand-in for the host's close callback: the plug-in told, with this action id, when a shown form closes.
package kd.bos.form;

public class CloseCallBack {

	private final Object plugin;
	private final String actionId;

	public CloseCallBack(Object plugin, String actionId) {
		this.plugin = plugin;
		this.actionId = actionId;
	}

	public CloseCallBack(String className, String actionId) {
		this.plugin = className;
		this.actionId = actionId;
	}

	/** The plug-in object, or its class name. */
	public Object getPlugin() {
		return plugin;
	}

	public String getControllerClassName() {
		return plugin instanceof String ? (String) plugin : plugin.getClass().getName();
	}

	public String getActionId() {
		return actionId;
	}
}
