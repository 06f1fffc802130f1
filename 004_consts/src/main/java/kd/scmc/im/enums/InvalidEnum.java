package kd.scmc.im.enums;

/**
 * Whether a record (an operator, a linkman) is invalid, by the value of its boolean invalid field.
 */
public enum InvalidEnum {

	/** 有效 */
	NO(Boolean.FALSE),
	/** 失效 */
	YES(Boolean.TRUE);

	private final Boolean value;

	InvalidEnum(Boolean value) {
		this.value = value;
	}

	public Boolean getValue() {
		return value;
	}
}
