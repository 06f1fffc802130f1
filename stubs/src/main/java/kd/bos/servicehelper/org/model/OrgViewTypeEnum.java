// Stand-in for the platform's org view types: the view numbers of the org structures.
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {

	/** The business unit view (the default org structure). */
	IS_ORGUNIT("15"),
	/** The administrative view (departments). */
	IS_ADMINISTRATIVE("01");

	private final String viewType;

	OrgViewTypeEnum(String viewType) {
		this.viewType = viewType;
	}

	public String getViewType() {
		return viewType;
	}
}
