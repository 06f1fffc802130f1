// Stand-in for the host platform's trace span: nothing is traced in the run.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {

	@Override
	public void close() {
	}
}
