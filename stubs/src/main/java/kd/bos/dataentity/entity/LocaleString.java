// Stand-in for the host platform's text in several languages: here one language.
package kd.bos.dataentity.entity;

public class LocaleString {

	private final String value;

	public LocaleString(String value) {
		this.value = value;
	}

	public String getLocaleValue() {
		return value;
	}

	public boolean isEmpty() {
		return value == null || value.isEmpty();
	}

	@Override
	public String toString() {
		return value == null ? "" : value;
	}
}
