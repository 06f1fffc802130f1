// Stand-in for the host platform's business event: its id, event number and the publisher's text.
package kd.bos.bec.model;

public class KDBizEvent {

	private final long eventId;
	private final String eventNumber;
	private final String source;

	public KDBizEvent(long eventId, String eventNumber, String source) {
		this.eventId = eventId;
		this.eventNumber = eventNumber;
		this.source = source;
	}

	public long getEventId() {
		return eventId;
	}

	public String getEventNumber() {
		return eventNumber;
	}

	/** What the publisher passed, usually a JSON string of parameters. */
	public String getSource() {
		return source;
	}
}
