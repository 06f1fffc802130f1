package kd.scmc.im.enums;

/**
 * The value of the boolean invalid field of a record (an operator, a linkman) that is still valid.
 */
public enum InvalidEnum {

	/** 有效 */
	NO(Boolean.FALSE);

	private final Boolean value;

	InvalidEnum(Boolean value) {
		this.value = value;
	}

	/**
	 * Boolean.FALSE. There is no constant for an invalid record.
	 */
	public Boolean getValue() {
		return value;
	}
}
