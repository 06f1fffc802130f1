// Stand-in for the host's custom event raised by a control of the page.
package kd.bos.form.events;

import java.util.EventObject;

public class CustomEventArgs extends EventObject {

	private static final long serialVersionUID = 1L;
	private final String key;
	private final String eventName;

	public CustomEventArgs(Object source, String key, String eventName) {
		super(source);
		this.key = key;
		this.eventName = eventName;
	}

	public String getKey() {
		return key;
	}

	public String getEventName() {
		return eventName;
	}
}
