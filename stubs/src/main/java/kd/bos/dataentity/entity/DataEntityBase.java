// Stand-in for the host platform's base of data entities: primary key, type and state.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public abstract class DataEntityBase {

	private final DataEntityState state = new DataEntityState();

	public abstract Object getPkValue();

	public abstract IDataEntityType getDataEntityType();

	public DataEntityState getDataEntityState() {
		return state;
	}
}
