// Stand-in for the host platform's filter comparison operators.
package kd.bos.orm.query;

public final class QCP {

	public static final String equals = "=";
	public static final String large_than = ">";
	public static final String in = "in";

	private QCP() {
	}
}
