// Stand-in for the base-data application's shelf-life calculation direction of a material.
package kd.bd.sbd.enums;

public enum CalDirectionEnum {

	/** No date is derived. */
	CALNONE("0"),
	/** The expiry date is derived from the production date. */
	CALENDDATE("1"),
	/** The production date is derived from the expiry date. */
	CALSTARTDATE("2"),
	/** Either date is derived from the other. */
	CALBOTH("3");

	private final String value;

	CalDirectionEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
