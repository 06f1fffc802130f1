// Stand-in for the host platform's business event: its id and the publisher's text.
package kd.bos.bec.model;

public class KDBizEvent {

	private final long eventId;
	private final String source;

	public KDBizEvent(long eventId, String source) {
		this.eventId = eventId;
		this.source = source;
	}

	public long getEventId() {
		return eventId;
	}

	/** What the publisher passed, usually a JSON string of parameters. */
	public String getSource() {
		return source;
	}
}
