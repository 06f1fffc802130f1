package kd.scmc.im.enums;

/**
 * The enable status of base data, by the value stored in its enable field.
 */
public enum EnableStatusEnum {

	/** 可用 */
	ENABLE("1"),
	/** 禁用 */
	DISABLE("0");

	private final String value;

	EnableStatusEnum(String value) {
		this.value = value;
	}

	/**
	 * The values are the strings "1" and "0", not numbers or booleans.
	 */
	public String getValue() {
		return value;
	}
}
