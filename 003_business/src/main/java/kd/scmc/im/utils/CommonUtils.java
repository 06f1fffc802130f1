package kd.scmc.im.utils;

import kd.bos.exception.ErrorCode;

public class CommonUtils {

	public static boolean isNull(Object obj) {
		return obj == null;
	}

	/** The error code's message with its %s filled by the arguments in order. */
	public static String getCodeErrorMessage(ErrorCode errorCode, Object... args) {
		String message = errorCode.getMessage();
		// Without arguments the message is returned as is, so a literal % in it never reaches
		// String.format.
		if (args == null || args.length == 0) {
			return message;
		}
		return String.format(message, args);
	}
}
