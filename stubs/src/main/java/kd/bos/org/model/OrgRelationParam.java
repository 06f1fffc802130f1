// Stand-in for the platform's org relation query: the org, the two org views and which side of the relation to return.
package kd.bos.org.model;

public class OrgRelationParam {

	private long orgId;
	private String fromViewType;
	private String toViewType;
	private String directViewType;

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public String getFromViewType() {
		return fromViewType;
	}

	public void setFromViewType(String fromViewType) {
		this.fromViewType = fromViewType;
	}

	public String getToViewType() {
		return toViewType;
	}

	public void setToViewType(String toViewType) {
		this.toViewType = toViewType;
	}

	/** "fromorg": the org is the to-side and the from-orgs are asked for; otherwise the other way round. */
	public String getDirectViewType() {
		return directViewType;
	}

	public void setDirectViewType(String directViewType) {
		this.directViewType = directViewType;
	}
}
