// Stand-in for the host's page cache: strings kept per page id, shared by the page's plug-ins and the background tasks that report to it.
package kd.bos.mvc.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {

	private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();

	private final Map<String, String> values;

	public PageCache(String pageId) {
		this.values = PAGES.computeIfAbsent(pageId == null ? "" : pageId, k -> new ConcurrentHashMap<>());
	}

	@Override
	public String get(String key) {
		return values.get(key);
	}

	@Override
	public void put(String key, String value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}

	@Override
	public void remove(String key) {
		values.remove(key);
	}

	/** Host: forgets every page (a new run). */
	public static void clearAll() {
		PAGES.clear();
	}
}
