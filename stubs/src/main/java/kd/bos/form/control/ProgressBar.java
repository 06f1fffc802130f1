// Stand-in for the host's progress bar: once started, the client asks its listeners for the progress until it is stopped (the host's view does the asking).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {

	private final List<ProgresssListener> listeners = new ArrayList<>();
	private boolean started;
	private Integer percent;

	public void addProgressListener(ProgresssListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}

	public void setPercent(Integer percent) {
		this.percent = percent;
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("progress", key);
		r.put("percent", percent);
		record(r);
	}

	public Integer getPercent() {
		return percent;
	}

	/** Host: asked for progress while true. */
	public boolean isStarted() {
		return started;
	}

	/** Host: who answers the client's progress requests. */
	public List<ProgresssListener> getProgressListeners() {
		return listeners;
	}
}
