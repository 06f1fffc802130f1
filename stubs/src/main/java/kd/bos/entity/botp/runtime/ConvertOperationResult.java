// Stand-in for the host platform's push outcome: the failure reports and the target bills made (not yet saved).
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {

	private final List<SourceBillReport> billReports = new ArrayList<>();
	private final List<DynamicObject> targets = new ArrayList<>();

	/** True when no source bill or row failed. */
	public boolean isSuccess() {
		return billReports.isEmpty();
	}

	/** Null on success, else what failed. */
	public String getMessage() {
		if (billReports.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (SourceBillReport report : billReports) {
			sb.append(sb.length() == 0 ? "" : "\n").append(report.getFailMessage());
		}
		return sb.toString();
	}

	/** Reports of the source bills that failed wholly or in some rows. */
	public List<SourceBillReport> getBillReports() {
		return billReports;
	}

	/** Host: the target bills made by the push. */
	public List<DynamicObject> getTargets() {
		return targets;
	}

	/** The target bills, after the provider filled their referenced data. */
	public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType targetType) {
		if (provider != null && !targets.isEmpty()) {
			provider.fillReferenceData(targets.toArray(), targetType);
		}
		return new ArrayList<>(targets);
	}
}
