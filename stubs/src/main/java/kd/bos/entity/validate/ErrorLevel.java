// Stand-in for the host platform's error level of a validation message: how severe it is.
package kd.bos.entity.validate;

public enum ErrorLevel {
	/** Shown to the user; the bill still goes through. */
	Warning,
	/** The bill drops out of the operation. */
	Error,
	/** The bill drops out of the operation. */
	FatalError
}
