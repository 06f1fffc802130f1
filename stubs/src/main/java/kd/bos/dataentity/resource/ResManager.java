// Stand-in for the host platform's resource texts: a text is its given default, filled in with its arguments.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

	public static String loadKDString(String text, String resId, String project, Object... args) {
		if (args == null || args.length == 0) {
			return text;
		}
		Object[] plain = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			plain[i] = args[i] instanceof Number ? String.valueOf(args[i]) : args[i];
		}
		return MessageFormat.format(text.replace("'", "''"), plain);
	}
}
