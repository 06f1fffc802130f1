// Stand-in for the host platform's distributed lock: a named lock held by one owner at a time in this process.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock implements AutoCloseable {

	private static final Map<String, DLock> HELD = new HashMap<>();

	private final String key;

	private DLock(String key) {
		this.key = key;
	}

	public static DLock create(String key) {
		return new DLock(key);
	}

	/** Takes the lock when no other owner holds it; the run does not wait. */
	public boolean tryLock(long waitMillis) {
		synchronized (HELD) {
			DLock owner = HELD.get(key);
			if (owner != null && owner != this) {
				return false;
			}
			HELD.put(key, this);
			return true;
		}
	}

	public void unlock() {
		synchronized (HELD) {
			if (HELD.get(key) == this) {
				HELD.remove(key);
			}
		}
	}

	@Override
	public void close() {
		unlock();
	}
}
