// Stand-in for the host platform's save service: stores copies of the objects in the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

public class SaveServiceHelper {

	public static Object[] save(DynamicObject[] dataEntities) {
		for (DynamicObject obj : dataEntities) {
			Store.save(obj);
		}
		return dataEntities;
	}

	public static Object[] save(IDataEntityType type, DynamicObject[] dataEntities) {
		return save(dataEntities);
	}

	public static void update(DynamicObject dataEntity) {
		Store.save(dataEntity);
	}

	public static void update(DynamicObject[] dataEntities) {
		save(dataEntities);
	}

	/** Saves the objects as the save operation would: all pass and are stored. */
	public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities, OperateOption option) {
		OperationResult result = new OperationResult();
		for (DynamicObject obj : dataEntities) {
			Store.save(obj);
			result.getSuccessPkIds().add(obj.getPkValue());
		}
		return result;
	}
}
