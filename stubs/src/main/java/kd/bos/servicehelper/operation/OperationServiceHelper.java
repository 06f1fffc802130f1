// Stand-in for the host platform's operation service: runs an operation's standard effect on stored bills and says which passed.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.host.Recorder;
import kd.bos.host.Store;

public class OperationServiceHelper {

	private OperationServiceHelper() {
	}

	public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds) {
		return executeOperate(operationKey, entityNumber, pkIds, OperateOption.create());
	}

	/** pkIds are ids of stored bills, or the bills themselves. */
	public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds, OperateOption option) {
		OperationResult result = new OperationResult();
		List<DynamicObject> bills = new ArrayList<>();
		for (Object pk : pkIds) {
			DynamicObject bill = pk instanceof DynamicObject ? (DynamicObject) pk : Store.load(entityNumber, pk);
			if (bill == null) {
				result.addErrorInfo(error(pk, "The data of id " + pk + " does not exist."));
			} else {
				bills.add(bill);
			}
		}
		applyEffect(operationKey, entityNumber, bills.toArray(new DynamicObject[0]), result);
		record(operationKey, entityNumber, result);
		return result;
	}

	public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
		return executeOperate(operationKey, entityNumber, (Object[]) dataEntities, option);
	}

	/**
	 * Host extra: why the bill's status does not allow the operation, or null. submit needs billstatus A (or
	 * blank), audit and unsubmit B, unaudit C, delete A (or blank); other operations need nothing.
	 */
	public static String checkStatus(String operationKey, DynamicObject bill) {
		String status = bill.getString("billstatus");
		boolean saved = status == null || status.isEmpty() || "A".equals(status);
		switch (operationKey) {
			case "submit":
				return saved ? null : "Only a saved bill can be submitted.";
			case "audit":
				return "B".equals(status) ? null : "Only a submitted bill can be audited.";
			case "unsubmit":
				return "B".equals(status) ? null : "Only a submitted bill can be unsubmitted.";
			case "unaudit":
				return "C".equals(status) ? null : "Only an audited bill can be unaudited.";
			case "delete":
				return saved ? null : "A submitted or audited bill cannot be deleted.";
			default:
				return null;
		}
	}

	/**
	 * Host extra: the standard effect of an operation on loaded bills whose status allows it (checkStatus):
	 * save stores; submit sets billstatus B; audit C; unsubmit and unaudit A (and store); delete removes.
	 * Other operations have no standard effect. The others get an error.
	 */
	public static void applyEffect(String operationKey, String entityNumber, DynamicObject[] bills, OperationResult result) {
		for (DynamicObject bill : bills) {
			String message = checkStatus(operationKey, bill);
			if (message != null) {
				OperateErrorInfo info = error(bill.getPkValue(), message);
				info.setTitle(bill.getString("billno"));
				result.addErrorInfo(info);
				continue;
			}
			switch (operationKey) {
				case "save":
					Store.save(bill);
					break;
				case "submit":
					setStatus(bill, "B");
					break;
				case "audit":
					setStatus(bill, "C");
					break;
				case "unsubmit":
				case "unaudit":
					setStatus(bill, "A");
					break;
				case "delete":
					Store.remove(entityNumber, bill.getPkValue());
					break;
				default:
					break;
			}
			result.getSuccessPkIds().add(bill.getPkValue());
		}
		if (!result.getAllErrorInfo().isEmpty()) {
			result.setSuccess(false);
		}
	}

	private static void setStatus(DynamicObject bill, String status) {
		bill.set("billstatus", status);
		Store.save(bill);
	}

	private static OperateErrorInfo error(Object pk, String message) {
		OperateErrorInfo info = new OperateErrorInfo("OperationServiceHelper", ErrorLevel.Error, pk);
		info.setMessage(message);
		return info;
	}

	private static void record(String operationKey, String entityNumber, OperationResult result) {
		Map<String, Object> entry = new LinkedHashMap<>();
		entry.put("operation", operationKey);
		entry.put("entity", entityNumber);
		entry.put("successPkIds", result.getSuccessPkIds());
		entry.put("message", result.isSuccess() ? null : result.getMessage());
		Recorder.add("operations", entry);
	}
}
