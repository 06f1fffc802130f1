// Stand-in for the platform's transaction handle: the single H2 connection commits each statement, so these do nothing.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

	TXHandle() {
	}

	public void commit() {
	}

	public void markRollback() {
	}

	@Override
	public void close() {
	}
}
