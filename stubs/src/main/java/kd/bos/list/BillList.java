// Stand-in for the host's bill list control: a person sees it reload.
package kd.bos.list;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.Control;

public class BillList extends Control {

	public void refresh() {
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("refresh", key);
		record(r);
	}
}
