// Stand-in for the host's thread pool: it runs each task it is given (here at once, in the caller's thread).
package kd.bos.threads;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import kd.bos.host.Recorder;

public class ThreadPool {

	private final String name;

	ThreadPool(String name) {
		this.name = name;
	}

	/**
	 * Runs the task at once in the caller's thread, so the returned future is already complete; a
	 * real pool runs it later on a pool thread.
	 */
	public <T> Future<T> submit(Callable<T> task) {
		CompletableFuture<T> f = new CompletableFuture<>();
		try {
			f.complete(task.call());
		} catch (Exception e) {
			f.completeExceptionally(e);
		}
		return f;
	}

	/** A task's failure stays in the pool (recorded), as it would on a pool thread. */
	public void execute(Runnable task) {
		try {
			task.run();
		} catch (RuntimeException e) {
			Map<String, Object> r = new LinkedHashMap<>();
			r.put("pool", name);
			r.put("error", e.toString());
			Recorder.add("pool", r);
		}
	}

	public void close() {
	}
}
