// Stand-in for the host platform's state of a data entity: whether it was read from the database.
package kd.bos.dataentity.entity;

public class DataEntityState {

	private boolean fromDatabase;

	public boolean getFromDatabase() {
		return fromDatabase;
	}

	public void setFromDatabase(boolean fromDatabase) {
		this.fromDatabase = fromDatabase;
	}
}
