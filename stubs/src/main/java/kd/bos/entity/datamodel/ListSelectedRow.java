// Stand-in for the host's selected list row: a bill's key, its number and optionally one entry row.
package kd.bos.entity.datamodel;

public class ListSelectedRow {

	private Object primaryKeyValue;
	private String billNo;
	private String entryEntityKey;
	private Object entryPrimaryKeyValue;

	public ListSelectedRow() {
	}

	public ListSelectedRow(Object primaryKeyValue) {
		this.primaryKeyValue = primaryKeyValue;
	}

	public Object getPrimaryKeyValue() {
		return primaryKeyValue;
	}

	public void setPrimaryKeyValue(Object primaryKeyValue) {
		this.primaryKeyValue = primaryKeyValue;
	}

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	public String getEntryEntityKey() {
		return entryEntityKey;
	}

	public void setEntryEntityKey(String entryEntityKey) {
		this.entryEntityKey = entryEntityKey;
	}

	public Object getEntryPrimaryKeyValue() {
		return entryPrimaryKeyValue;
	}

	public void setEntryPrimaryKeyValue(Object entryPrimaryKeyValue) {
		this.entryPrimaryKeyValue = entryPrimaryKeyValue;
	}

	@Override
	public String toString() {
		return "{id=" + primaryKeyValue + (billNo == null ? "" : ", billno=" + billNo)
				+ (entryPrimaryKeyValue == null ? "" : ", " + entryEntityKey + "=" + entryPrimaryKeyValue) + "}";
	}
}
