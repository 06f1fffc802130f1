package kd.scmc.im.consts;

import java.math.BigDecimal;

public class BigDecimalConstants {

	/** 100, the full discount rate or deductible rate in percent. */
	public static final BigDecimal ONEHUNDRED = new BigDecimal(100);
}
