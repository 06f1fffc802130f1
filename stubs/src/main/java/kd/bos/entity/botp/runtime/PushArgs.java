// Stand-in for the host platform's push request: source and target entity, rule and the selected source rows.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;

public class PushArgs {

	private String sourceEntityNumber;
	private String targetEntityNumber;
	private String ruleId;
	private List<ListSelectedRow> selectedRows = new ArrayList<>();

	public String getSourceEntityNumber() {
		return sourceEntityNumber;
	}

	public void setSourceEntityNumber(String sourceEntityNumber) {
		this.sourceEntityNumber = sourceEntityNumber;
	}

	public String getTargetEntityNumber() {
		return targetEntityNumber;
	}

	public void setTargetEntityNumber(String targetEntityNumber) {
		this.targetEntityNumber = targetEntityNumber;
	}

	public String getRuleId() {
		return ruleId;
	}

	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}

	/** The app pushing (the stand-in's push does not depend on it). */
	public void setAppId(String appId) {
	}

	/** Whether the user's push right is already checked; the stand-in grants every right either way. */
	public void setHasRight(boolean hasRight) {
	}

	/** The stand-in always reports failures per source bill and row. */
	public void setBuildConvReport(boolean buildConvReport) {
	}

	public List<ListSelectedRow> getSelectedRows() {
		return selectedRows;
	}

	public void setSelectedRows(List<ListSelectedRow> selectedRows) {
		this.selectedRows = selectedRows;
	}
}
