// Stand-in for the host platform's shared cache of one region: a removal is what other nodes see.
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.host.Recorder;

public class DistributeSessionlessCache {

	private final String region;

	public DistributeSessionlessCache(String region) {
		this.region = region;
	}

	/** Removes the key; the removal is what other nodes see, so it goes into the "cache" channel. */
	public void remove(String key) {
		Map<String, Object> entry = new LinkedHashMap<>();
		entry.put("region", region);
		entry.put("removed", key);
		Recorder.add("cache", entry);
	}
}
