// Stand-in for the host platform's base of data entities: primary key and state.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

	private final DataEntityState state = new DataEntityState();

	public abstract Object getPkValue();

	public DataEntityState getDataEntityState() {
		return state;
	}
}
