// Stand-in for the host platform's log: writes to standard error when the system property host.log is set.
package kd.bos.logging;

public class Log {

	private final String name;

	Log(String name) {
		this.name = name;
	}

	private void write(String level, String msg, Object[] args, Throwable t) {
		if (System.getProperty("host.log") == null) {
			return;
		}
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
		return System.getProperty("host.log") != null;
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
