// Stand-in for the host platform's imported bill: its data as mapped from the file and the row it starts at.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {

	private final JSONObject data;
	private final int startIndex;

	public ImportBillData(JSONObject data, int startIndex) {
		this.data = data;
		this.startIndex = startIndex;
	}

	/** Head fields by key; a reference is a map such as {"number": "X"}; an entry is a list of such maps. */
	public JSONObject getData() {
		return data;
	}

	/** The bill's first row in the file. */
	public int getStartIndex() {
		return startIndex;
	}
}
