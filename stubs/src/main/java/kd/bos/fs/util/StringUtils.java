// Stand-in for the host platform's string helpers (file service).
package kd.bos.fs.util;

public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
