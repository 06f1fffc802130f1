// Stand-in for the host platform's cache factory: one in-memory cache per region.
package kd.bos.cache;

import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {

	private static final CacheFactory COMMON = new CacheFactory();

	private final ConcurrentHashMap<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
		return regions.computeIfAbsent(region, DistributeSessionlessCache::new);
	}
}
