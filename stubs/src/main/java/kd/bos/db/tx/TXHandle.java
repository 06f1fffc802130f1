// Stand-in for the platform's transaction handle: store changes made while it is open are undone at its close when it is marked for rollback; the single H2 connection commits each statement.
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {

	private final Map<String, Object[]> journal = Store.begin();
	private boolean rollback;

	TXHandle() {
	}

	/** The store changes made so far are kept whatever follows. */
	public void commit() {
		journal.clear();
	}

	public void markRollback() {
		rollback = true;
	}

	@Override
	public void close() {
		Store.end(journal, rollback);
	}
}
