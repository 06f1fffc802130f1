// Stand-in for the host platform's extended data entity: a bill (or entry row) with its position in a batch.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

	private final DynamicObject dataEntity;
	private final int dataEntityIndex;

	public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex) {
		this.dataEntity = dataEntity;
		this.dataEntityIndex = dataEntityIndex;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	/** The bill's position in the batch. */
	public int getDataEntityIndex() {
		return dataEntityIndex;
	}

	public Object getValue(String name) {
		return dataEntity.get(name);
	}

	public void setValue(String name, Object value) {
		dataEntity.set(name, value);
	}

	/** The bill the data entity belongs to (itself for a bill). */
	private DynamicObject bill() {
		DynamicObject obj = dataEntity;
		while (obj.getParent() instanceof DynamicObject) {
			obj = (DynamicObject) obj.getParent();
		}
		return obj;
	}

	public String getBillNo() {
		return bill().getString("billno");
	}

	public Object getBillPkId() {
		return bill().getPkValue();
	}
}
