// Stand-in for the host's kinds of confirmation box.
package kd.bos.form;

public enum ConfirmTypes {
	Default
}
