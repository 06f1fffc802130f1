// Stand-in for the host platform's extension-point proxy: the built-in implementation plus registered extensions.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import kd.bos.host.HostContext;

/** Extensions are named by the scenario's context parameter of the point's name (a class name or a list). */
public class PluginProxy<T> {

	private final T defaultImpl;
	private final List<T> extensions;

	private PluginProxy(T defaultImpl, List<T> extensions) {
		this.defaultImpl = defaultImpl;
		this.extensions = extensions;
	}

	public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String point) {
		Object named = HostContext.params().get(point);
		Collection<?> names = named == null ? Collections.emptyList()
				: named instanceof Collection ? (Collection<?>) named : Collections.singletonList(named);
		List<T> extensions = new ArrayList<>();
		for (Object name : names) {
			try {
				extensions.add(type.cast(Class.forName(String.valueOf(name)).getDeclaredConstructor().newInstance()));
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("extension " + name + " of " + point + ": " + e, e);
			}
		}
		return new PluginProxy<>(defaultImpl, extensions);
	}

	/** Calls the built-in implementation, then every extension; returns their answers in that order. */
	public <R> List<R> callAfter(Function<T, R> call) {
		List<R> out = new ArrayList<>();
		if (defaultImpl != null) {
			out.add(call.apply(defaultImpl));
		}
		for (T ext : extensions) {
			out.add(call.apply(ext));
		}
		return out;
	}

	/** Calls the extensions instead of the built-in implementation; the built-in one only when there are none. */
	public <R> List<R> callReplace(Function<T, R> call) {
		if (extensions.isEmpty()) {
			return callAfter(call);
		}
		List<R> out = new ArrayList<>();
		for (T ext : extensions) {
			out.add(call.apply(ext));
		}
		return out;
	}
}
