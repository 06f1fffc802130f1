package kd.scmc.im.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	/** The day of the date, at 00:00:00.000; null stays null. */
	public static Date getDate(Date date) {
		return getDayStartTime(date);
	}

	/** The start of the date's day, 00:00:00.000; null stays null. */
	public static Date getDayStartTime(Date date) {
		if (date == null) {
			return null;
		}
		// Calendar.getInstance uses the default time zone, so the day starts at midnight in that
		// zone.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/** The same time of day on the next day; null stays null. */
	public static Date addOneDay(Date date) {
		if (date == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Adds a calendar day, not 24 hours, so the clock time stays the same across daylight
		// saving changes.
		cal.add(Calendar.DAY_OF_MONTH, 1);
		return cal.getTime();
	}

	/** The date as yyyy-MM-dd, or an empty string for null. */
	public static String getDateString(Date date) {
		if (date == null) {
			return "";
		}
		// SimpleDateFormat is not thread-safe, so each call makes its own.
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}
}
