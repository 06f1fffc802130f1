// Stand-in for the host platform's business event centre: records events and hands them to their subscribers.
package kd.bos.servicehelper.workflow;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.host.HostContext;
import kd.bos.host.Recorder;
import kd.bos.host.Store;

/** Subscribers are named by the scenario's context parameter "bec.<event number>" (a class name or a list). */
public final class EventServiceHelper {

	private EventServiceHelper() {
	}

	public static void triggerEventSubscribe(String eventNumber, String source) {
		KDBizEvent event = new KDBizEvent(Store.newId(), source);
		Map<String, Object> seen = new LinkedHashMap<>();
		seen.put("event", eventNumber);
		seen.put("source", source);
		Recorder.add("events", seen);
		Object named = HostContext.params().get("bec." + eventNumber);
		Collection<?> handlers = named == null ? Collections.emptyList()
				: named instanceof Collection ? (Collection<?>) named : Collections.singletonList(named);
		for (Object name : handlers) {
			try {
				Object handler = Class.forName(String.valueOf(name)).getDeclaredConstructor().newInstance();
				handler.getClass().getMethod("handleEvent", KDBizEvent.class).invoke(handler, event);
			} catch (java.lang.reflect.InvocationTargetException e) {
				throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
						: new IllegalStateException(e.getCause());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("subscriber " + name + " of " + eventNumber + ": " + e, e);
			}
		}
	}
}
