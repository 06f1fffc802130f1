// Stand-in for the host platform's exception: its message is the error code's, formatted with the arguments.
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public KDException(ErrorCode errorCode, Object... args) {
		super(format(errorCode, args));
	}

	public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(format(errorCode, args), cause);
	}

	private static String format(ErrorCode code, Object[] args) {
		String msg = code == null ? null : code.getMessage();
		return msg == null || args == null || args.length == 0 ? msg : MessageFormat.format(msg.replace("'", "''"), args);
	}
}
