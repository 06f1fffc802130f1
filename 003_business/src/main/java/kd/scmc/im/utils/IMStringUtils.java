package kd.scmc.im.utils;

public class IMStringUtils {

	/** Joins the string and the values in order, as the + operator would. */
	public static String append(String str, Object... args) {
		StringBuilder sb = new StringBuilder();
		sb.append(str);
		// A null array adds nothing. Null values, and a null str, come out as "null".
		if (args != null) {
			for (Object arg : args) {
				sb.append(arg);
			}
		}
		return sb.toString();
	}
}
