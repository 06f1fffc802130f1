// Stand-in for the host's wrapper that gives a task the thread set-up it needs; here nothing to add.
package kd.bos.thread;

public class ThreadLifeCycleManager {

	public static Runnable wrapRunnable(Runnable task) {
		return task;
	}
}
