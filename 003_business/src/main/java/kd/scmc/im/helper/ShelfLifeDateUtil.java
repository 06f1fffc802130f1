package kd.scmc.im.helper;

import java.util.Calendar;
import java.util.Date;

/**
 * Shelf-life date arithmetic. A material's shelf life is a count of units (shelflifeunit "day",
 * "month" or "year"); its calculationforenddate says whether the production day counts as the
 * first day of the shelf life.
 */
public class ShelfLifeDateUtil {

	private static final String UNIT_MONTH = "month";
	private static final String UNIT_YEAR = "year";

	/**
	 * calculationforenddate value: the production day counts as the first day, so the expiry date is
	 * one day before production date + shelf life. Any other value: expiry = production + shelf
	 * life.
	 */
	private static final String END_DATE_INCLUDES_START = "B";

	/**
	 * Moves the date by the shelf life: forward (positive shelf life, from the production date to
	 * the expiry date) or backward (negative, from the expiry date to the production date). An
	 * unknown unit counts in days. A null date gives null.
	 */
	public static Date shelflifeDateCal(String shelflifeUnit, int shelflife, Date date,
			String calculationForEndDate) {
		if (date == null) {
			return null;
		}
		// Month and year steps keep the day of the month, clamped to the end of a shorter month.
		// The calendar uses the default time zone.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		if (UNIT_YEAR.equals(shelflifeUnit)) {
			cal.add(Calendar.YEAR, shelflife);
		} else if (UNIT_MONTH.equals(shelflifeUnit)) {
			cal.add(Calendar.MONTH, shelflife);
		} else {
			cal.add(Calendar.DAY_OF_MONTH, shelflife);
		}
		// With a 30-day shelf life, day 1 gives day 31, or day 30 under B. Going back from day 30
		// with -30 gives day 1 again. A zero shelf life skips this step, so the date is unchanged.
		if (END_DATE_INCLUDES_START.equals(calculationForEndDate) && shelflife != 0) {
			cal.add(Calendar.DAY_OF_MONTH, shelflife > 0 ? -1 : 1);
		}
		return cal.getTime();
	}
}
