// Stand-in for the host's answer to a message box.
package kd.bos.form;

public enum MessageBoxResult {
	Yes, No, Cancel
}
