// Stand-in for the base-data application's unit conversion direction of a material.
package kd.bd.sbd.enums;

public enum UnitConvertDirEnum {

	/** Inventory unit to second unit only. */
	UINV_U2ND("A"),
	/** Second unit to inventory unit only. */
	U2ND_UINV("B"),
	/** Both ways. */
	UINVANDU2ND("C");

	private final String value;

	UnitConvertDirEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
