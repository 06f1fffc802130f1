// Stand-in for the host's confirmation callback: the plug-in told, with this id, how a message box closed.
package kd.bos.form;

public class ConfirmCallBackListener {

	private final String callBackId;
	private final Object plugin;

	public ConfirmCallBackListener(String callBackId, Object plugin) {
		this.callBackId = callBackId;
		this.plugin = plugin;
	}

	public String getCallBackId() {
		return callBackId;
	}

	public Object getPlugin() {
		return plugin;
	}
}
