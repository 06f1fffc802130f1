package kd.scmc.im.helper;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

public class DaysCalcHelper {

	/**
	 * The number of calendar days from the first date to the second, both seen in the zone; it is
	 * negative when the second date's day comes first.
	 */
	public static int differentDays(Date from, Date to, ZoneId zoneId) {
		// Each instant becomes a day in the zone before counting, so the time of day has no
		// effect: 23:00 to 01:00 the next day counts as 1.
		LocalDate fromDay = from.toInstant().atZone(zoneId).toLocalDate();
		LocalDate toDay = to.toInstant().atZone(zoneId).toLocalDate();
		return (int) ChronoUnit.DAYS.between(fromDay, toDay);
	}
}
