// Stand-in for the host platform's push report of one source entry row that could not be pushed.
package kd.bos.entity.botp.runtime;

public class SourceRowReport {

	private final Object entryId;
	private final String failMessage;

	public SourceRowReport(Object entryId, String failMessage) {
		this.entryId = entryId;
		this.failMessage = failMessage;
	}

	public Object getEntryId() {
		return entryId;
	}

	public String getFailMessage() {
		return failMessage;
	}
}
