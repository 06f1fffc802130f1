package kd.scmc.im.enums;

/**
 * The discount type of an entry row, by the value stored in its discounttype field.
 */
public enum DiscountTypeEnum {

	/** 无折扣 */
	NULL("NULL"),
	/** 折扣率(%) */
	DISRATE("A"),
	/** 单位折扣额 */
	UNITDIS("B");

	private final String value;

	DiscountTypeEnum(String value) {
		this.value = value;
	}

	/**
	 * NULL's value is the text "NULL", not null, so compare with equals.
	 */
	public String getValue() {
		return value;
	}
}
