// Stand-in for the host's label: the text a person reads.
package kd.bos.form.control;

import java.util.LinkedHashMap;
import java.util.Map;


public class Label extends Control {

	public void setText(String text) {
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("label", key);
		r.put("text", text);
		record(r);
	}
}
