// Stand-in for the host platform's answer to "which orgs may this user use": all of them, or a list.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

public class HasPermOrgResult {

	private final boolean allOrgPerm;
	private final List<Long> hasPermOrgs;

	public HasPermOrgResult(boolean allOrgPerm, List<Long> hasPermOrgs) {
		this.allOrgPerm = allOrgPerm;
		this.hasPermOrgs = hasPermOrgs == null ? new ArrayList<>() : hasPermOrgs;
	}

	public boolean hasAllOrgPerm() {
		return allOrgPerm;
	}

	public List<Long> getHasPermOrgs() {
		return hasPermOrgs;
	}
}
