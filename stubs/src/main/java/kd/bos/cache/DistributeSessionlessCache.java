// Stand-in for the host platform's shared cache of one region: values by key, in memory.
package kd.bos.cache;

import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

	private final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<>();

	public void put(String key, Object value) {
		values.put(key, value);
	}

	public Object get(String key) {
		return values.get(key);
	}

	public void remove(String key) {
		values.remove(key);
	}
}
