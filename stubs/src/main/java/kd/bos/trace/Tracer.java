// Stand-in for the host platform's tracer: spans that record nothing.
package kd.bos.trace;

public class Tracer {

	public static TraceSpan create(String type, String name) {
		return new TraceSpan();
	}
}
