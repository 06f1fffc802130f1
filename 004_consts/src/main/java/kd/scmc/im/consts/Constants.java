package kd.scmc.im.consts;

import java.math.BigDecimal;

public class Constants {

	/** The zero that clears amount, price and rate fields. */
	public static final BigDecimal ZERO = BigDecimal.ZERO;
}
