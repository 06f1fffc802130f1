// Stand-in for the host's thread pools: tasks run to the end before the call returns, so a run's outcome is complete and its order fixed.
package kd.bos.threads;

public class ThreadPools {

	/**
	 * The sizes are ignored in this stub, unlike a real pool, which is bounded by them.
	 */
	public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
		return new ThreadPool(name);
	}

	/** Runs the task once with the caller's request context. */
	public static void executeOnceIncludeRequestContext(String name, Runnable task) {
		new ThreadPool(name).execute(task);
	}
}
