// Stand-in for the host platform's table definition of an entity; the link records name tables by this id.
package kd.bos.entity.botp.runtime;

public class TableDefine {

	private final Long tableId;

	public TableDefine(String entityNumber) {
		this.tableId = tableIdOf(entityNumber);
	}

	/** The run has no table catalogue: an entity's table id is a fixed number drawn from its name. */
	public static Long tableIdOf(String entityNumber) {
		return entityNumber.hashCode() & 0xffffffffL;
	}

	public Long getTableId() {
		return tableId;
	}
}
