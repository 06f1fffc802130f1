package kd.scmc.im.enums;

import java.math.RoundingMode;

/**
 * How a measure unit rounds to its precision, by the value of the unit's precisionaccount field.
 */
public enum PrecisionAccountEnum {

	/** 四舍五入 */
	ROUND(1, RoundingMode.HALF_UP),
	/** 舍位 */
	TRUNCATE(2, RoundingMode.DOWN),
	/** 进位 */
	CARRY(3, RoundingMode.UP);

	private final int value;
	private final RoundingMode roundingMode;

	PrecisionAccountEnum(int value, RoundingMode roundingMode) {
		this.value = value;
		this.roundingMode = roundingMode;
	}

	/**
	 * The rounding mode of a precisionaccount value; an unset (0) or unknown value rounds half up.
	 */
	public static RoundingMode getEnumByVal(int value) {
		// To two places, 2.345 gives 2.35 rounded, 2.34 truncated and 2.35 carried.
		for (PrecisionAccountEnum e : values()) {
			if (e.value == value) {
				return e.roundingMode;
			}
		}
		return ROUND.roundingMode;
	}
}
