// Stand-in for the host platform's string helpers (ORM).
package kd.bos.orm.util;

public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
