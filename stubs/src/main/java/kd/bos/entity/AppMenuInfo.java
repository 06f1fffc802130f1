// Stand-in for the host platform's menu of an application: its id and the form it opens.
package kd.bos.entity;

public class AppMenuInfo {

	private final String id;
	private final String formId;

	public AppMenuInfo(String id, String formId) {
		this.id = id;
		this.formId = formId;
	}

	public String getId() {
		return id;
	}

	public String getFormId() {
		return formId;
	}
}
