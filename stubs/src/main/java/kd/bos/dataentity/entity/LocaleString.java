// Stand-in for the host platform's text in several languages: a map of language to text; read as text, the current language's.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

public class LocaleString extends LinkedHashMap<String, String> {

	private static final long serialVersionUID = 1L;

	/** Host: the current user's language. */
	public static final String CURRENT_LANG = "zh_CN";

	public LocaleString() {
	}

	/** A text in the current language; a null or empty text gives no language. */
	public LocaleString(String value) {
		if (value != null && !value.isEmpty()) {
			put(CURRENT_LANG, value);
		}
	}

	public String getLocaleValue() {
		return get(CURRENT_LANG);
	}

	@Override
	public String toString() {
		String value = getLocaleValue();
		return value == null ? "" : value;
	}
}
