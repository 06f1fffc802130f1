// Stand-in for the host platform's log: writes to standard error.
package kd.bos.logging;

public class Log {

	private final String name;

	Log(String name) {
		this.name = name;
	}

	private void write(String level, String msg, Object[] args, Throwable t) {
		StringBuilder sb = new StringBuilder(msg == null ? "null" : msg);
		for (Object a : args == null ? new Object[0] : args) {
			int i = sb.indexOf("{}");
			if (i < 0) {
				sb.append(' ').append(a);
			} else {
				sb.replace(i, i + 2, String.valueOf(a));
			}
		}
		System.err.println(level + " " + name + ": " + sb);
		if (t != null) {
			t.printStackTrace();
		}
	}

	public boolean isDebugEnabled() {
		// Always true in this stub, so debug lines are always written, whereas a real platform
		// logger answers by the level configured for it.
		return true;
	}

	public void debug(String msg, Object... args) {
		write("DEBUG", msg, args, null);
	}

	public void info(String msg, Object... args) {
		write("INFO", msg, args, null);
	}

	public void error(String msg, Object... args) {
		write("ERROR", msg, args, null);
	}

	public void error(String msg, Throwable t) {
		write("ERROR", msg, null, t);
	}

	public void error(Throwable t) {
		write("ERROR", String.valueOf(t), null, t);
	}
}
