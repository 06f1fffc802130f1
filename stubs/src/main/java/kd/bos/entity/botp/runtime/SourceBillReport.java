// Stand-in for the host platform's push report of one source bill that failed wholly or in some rows.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class SourceBillReport {

	private final Object billId;
	private String billFailMessage;
	private final List<SourceRowReport> linkEntityRowReports = new ArrayList<>();

	public SourceBillReport(Object billId) {
		this.billId = billId;
	}

	public Object getBillId() {
		return billId;
	}

	public void setBillFailMessage(String billFailMessage) {
		this.billFailMessage = billFailMessage;
	}

	/** The bill's own failure and its rows' failures, one per line. */
	public String getFailMessage() {
		StringBuilder sb = new StringBuilder(billFailMessage == null ? "" : billFailMessage);
		for (SourceRowReport row : linkEntityRowReports) {
			sb.append(sb.length() == 0 ? "" : "\n").append(row.getFailMessage());
		}
		return sb.toString();
	}

	/** The failed entry rows. */
	public List<SourceRowReport> getLinkEntityRowReports() {
		return linkEntityRowReports;
	}
}
