// Stand-in for the host platform: what the host, the view or another application saw during a run.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Recorder {

	private static final Map<String, List<Object>> CHANNELS = new LinkedHashMap<>();

	private Recorder() {
	}

	public static synchronized void add(String channel, Object entry) {
		CHANNELS.computeIfAbsent(channel, k -> new ArrayList<>()).add(Json.of(entry));
	}

	public static synchronized List<Object> get(String channel) {
		List<Object> list = CHANNELS.get(channel);
		return list == null ? new ArrayList<>() : list;
	}

	/** What was recorded since the last call, by channel; the record starts anew. */
	public static synchronized Map<String, List<Object>> take() {
		Map<String, List<Object>> out = new LinkedHashMap<>(CHANNELS);
		CHANNELS.clear();
		return out;
	}
}
