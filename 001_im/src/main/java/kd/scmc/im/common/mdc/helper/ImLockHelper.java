/*
 * Builds one distributed lock per key, tries each lock with a timeout, and releases a list of held
 * locks. Callers create the locks, then try them, then release only the ones that were actually
 * taken.
 */
package kd.scmc.im.common.mdc.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dlock.DLock;

/**
 * 按键的分布式锁：批量创建、尝试加锁、释放。
 */
public class ImLockHelper {

	private ImLockHelper() {
	}

	/**
	 * 每个键一把锁（未加锁）。
	 *
	 * @param reentrant 是否可重入（同一持有者再次加锁也成功；这里的锁按持有者区分，无需另行处理）
	 */
	public static Map<String, DLock> createDLocks(Set<String> keys, boolean reentrant) {
		Map<String, DLock> locks = new LinkedHashMap<>(keys.size());
		for (String key : keys) {
			locks.put(key, DLock.create(key));
		}
		return locks;
	}

	/**
	 * 逐个尝试加锁，每把最多等 waitMillis 毫秒；返回加锁成功的锁。
	 */
	public static Map<String, DLock> tryDLocks(Map<String, DLock> locks, long waitMillis) {
		// Keeps the insertion order of the input map. Keys whose lock is null or times out are
		// left out, so comparing sizes shows whether every lock was taken. Each lock waits its own
		// full timeout, so the total wait can reach the count times waitMillis.
		Map<String, DLock> locked = new LinkedHashMap<>(locks.size());
		for (Map.Entry<String, DLock> entry : locks.entrySet()) {
			if (entry.getValue() != null && entry.getValue().tryLock(waitMillis)) {
				locked.put(entry.getKey(), entry.getValue());
			}
		}
		return locked;
	}

	public static void unDLocks(List<DLock> locks) {
		// Null entries are skipped, so the list may contain empty slots.
		for (DLock lock : locks) {
			if (lock != null) {
				lock.unlock();
			}
		}
	}
}
