// Stand-in for the manufacturing base data's order book-date service: latest closed book date and the cross-period test.
package kd.bd.mpdm.business.mftorder;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class OrderBookDateService {

	private OrderBookDateService() {
	}

	/**
	 * The latest close date of the accounting orgs behind the order's org and its inventory org, read from
	 * the close dates the caller fetched (keyed by org id); null when neither org has one. Answers are kept
	 * in {@code cache} by org pair.
	 */
	public static Date queryMaxBookDate(long orgId, long invOrgId, HashMap<Object, Object> cache,
			Map<Long, Date> acctOrgCloseDateMap) {
		String key = orgId + "_" + invOrgId;
		if (cache != null && cache.containsKey(key)) {
			return (Date) cache.get(key);
		}
		Date max = null;
		if (acctOrgCloseDateMap != null) {
			for (Map.Entry<?, Date> e : acctOrgCloseDateMap.entrySet()) {
				long id = Long.parseLong(String.valueOf(e.getKey()));
				Date d = e.getValue();
				if ((id == orgId || id == invOrgId) && d != null && (max == null || d.after(max))) {
					max = d;
				}
			}
		}
		if (cache != null) {
			cache.put(key, max);
		}
		return max;
	}

	/** True when the book date falls on or before the day of the closed book date, that is in a closed period. */
	public static boolean isIntertemporal(Date bookDate, Date maxBookDate) {
		if (bookDate == null || maxBookDate == null) {
			return false;
		}
		return !day(bookDate).after(day(maxBookDate));
	}

	private static Date day(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}
}
