// Stand-in for the host platform's event before an operation's transaction: the bills that passed validation; a plug-in may drop some or cancel.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class BeforeOperationArgs {

	/** Set by a plug-in to stop the operation. */
	public boolean cancel;

	private final String operationKey;
	private final List<ExtendedDataEntity> validExtDataEntities;

	public BeforeOperationArgs(String operationKey, List<ExtendedDataEntity> validExtDataEntities) {
		this.operationKey = operationKey;
		this.validExtDataEntities = validExtDataEntities;
	}

	public String getOperationKey() {
		return operationKey;
	}

	/** The bills going on; a plug-in may remove from or add to this list. */
	public List<ExtendedDataEntity> getValidExtDataEntities() {
		return validExtDataEntities;
	}

	public DynamicObject[] getDataEntities() {
		DynamicObject[] bills = new DynamicObject[validExtDataEntities.size()];
		for (int i = 0; i < bills.length; i++) {
			bills[i] = validExtDataEntities.get(i).getDataEntity();
		}
		return bills;
	}
}
