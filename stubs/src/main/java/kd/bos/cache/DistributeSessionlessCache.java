// Stand-in for the host platform's shared cache of one region: values by key, in memory.
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.host.Recorder;

public class DistributeSessionlessCache {

	private final String region;
	private final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<>();

	public DistributeSessionlessCache(String region) {
		this.region = region;
	}

	public void put(String key, Object value) {
		values.put(key, value);
	}

	public Object get(String key) {
		return values.get(key);
	}

	/** Removes the key; the removal is what other nodes see, so it goes into the "cache" channel. */
	public void remove(String key) {
		values.remove(key);
		Map<String, Object> entry = new LinkedHashMap<>();
		entry.put("region", region);
		entry.put("removed", key);
		Recorder.add("cache", entry);
	}
}
