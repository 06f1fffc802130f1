// Stand-in for the host's progress request of a progress bar: the listener sets the progress.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ProgressEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private Integer progress;

	public ProgressEvent(Object source) {
		super(source);
	}

	public Integer getProgress() {
		return progress;
	}

	public void setProgress(Integer progress) {
		this.progress = progress;
	}
}
