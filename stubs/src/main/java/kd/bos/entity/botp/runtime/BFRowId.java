// Stand-in for the host platform's id of a row in the bill flow: the entity's table, the bill and the entry row.
package kd.bos.entity.botp.runtime;

import java.util.Objects;

public class BFRowId {

	private final Long mainTableId;
	private final Long billId;
	private final Long entryId;

	public BFRowId(Long mainTableId, Long billId, Long entryId) {
		this.mainTableId = mainTableId;
		this.billId = billId;
		this.entryId = entryId;
	}

	public Long getMainTableId() {
		return mainTableId;
	}

	public Long getBillId() {
		return billId;
	}

	/** 0 for a node that stands for the whole bill. */
	public Long getEntryId() {
		return entryId;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof BFRowId)) {
			return false;
		}
		BFRowId r = (BFRowId) o;
		return Objects.equals(mainTableId, r.mainTableId) && Objects.equals(billId, r.billId)
				&& Objects.equals(entryId, r.entryId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mainTableId, billId, entryId);
	}

	@Override
	public String toString() {
		return mainTableId + "/" + billId + "/" + entryId;
	}
}
