// Stand-in for the host's parameters of a bill form to show: the bill's key and the status it opens in.
package kd.bos.bill;

import java.util.Map;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

	private Object pkId;

	public Object getPkId() {
		return pkId;
	}

	public void setPkId(Object pkId) {
		this.pkId = pkId;
	}

	@Override
	public Map<String, Object> describe() {
		Map<String, Object> d = super.describe();
		if (pkId != null) {
			d.put("pkId", pkId);
		}
		d.put("status", getStatus());
		return d;
	}
}
