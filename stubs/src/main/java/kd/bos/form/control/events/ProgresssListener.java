// Stand-in for the host's listener of a progress bar's requests.
package kd.bos.form.control.events;

public interface ProgresssListener {

	default void onProgress(ProgressEvent evt) {
	}
}
