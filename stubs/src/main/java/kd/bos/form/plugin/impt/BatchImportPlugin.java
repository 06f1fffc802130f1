// Stand-in for the host platform's batch import plug-in: turns the imported bills into data and saves them.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.Values;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class BatchImportPlugin {

	protected ImportContext ctx;

	/** Host extra: the import this plug-in serves. */
	public void setContext(ImportContext ctx) {
		this.ctx = ctx;
	}

	protected boolean isForceBatch() {
		return false;
	}

	/**
	 * Makes a bill of each imported one (references looked up in the store by id or by their import property,
	 * "number" by default; with importtype "override" a stored bill of the same billno is updated), saves
	 * them, and logs each failed bill at its first row.
	 */
	protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
		String entity = ctx.getEntityName();
		List<DynamicObject> bills = new ArrayList<>();
		List<ImportBillData> sources = new ArrayList<>();
		for (ImportBillData rowdata : rowdatas) {
			List<String> errors = new ArrayList<>();
			DynamicObject bill = toBill(entity, rowdata.getData(), errors);
			if (!errors.isEmpty()) {
				for (String error : errors) {
					logger.log(rowdata.getStartIndex(), error);
				}
				logger.fail();
				continue;
			}
			if (Values.isEmptyId(bill.get("id"))) {
				bill.set("id", Store.newId());
			}
			bills.add(bill);
			sources.add(rowdata);
		}
		if (bills.isEmpty()) {
			return ApiResult.fail("No bill to save.");
		}
		DynamicObject[] array = bills.toArray(new DynamicObject[0]);
		OperationResult result = OperationServiceHelper.executeOperate("save", entity, array, OperateOption.create());
		for (int i = 0; i < array.length; i++) {
			boolean failed = false;
			for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
				if (Objects.equals(Values.idKey(info.getPkValue()), Values.idKey(array[i].getPkValue()))) {
					logger.log(sources.get(i).getStartIndex(), info.getMessage());
					failed = true;
				}
			}
			if (failed && !result.getSuccessPkIds().contains(array[i].getPkValue())) {
				logger.fail();
			}
		}
		return result.getSuccessPkIds().isEmpty() ? ApiResult.fail(result.getMessage()) : ApiResult.success(result.getSuccessPkIds());
	}

	private DynamicObject toBill(String entity, Map<String, Object> data, List<String> errors) {
		DynamicObject bill = null;
		boolean override = "override".equals(ctx.getOption().get("importtype"));
		if (data.get("id") != null) {
			bill = Store.load(entity, data.get("id"));
		} else if (override && data.get("billno") != null) {
			for (DynamicObject stored : Store.list(entity)) {
				if (data.get("billno").equals(stored.getString("billno"))) {
					bill = Store.load(entity, stored.getPkValue());
					break;
				}
			}
		}
		if (bill == null) {
			bill = new DynamicObject(entity);
		}
		fill(bill, data, errors);
		return bill;
	}

	@SuppressWarnings("unchecked")
	private void fill(DynamicObject obj, Map<String, Object> data, List<String> errors) {
		for (Map.Entry<String, Object> e : data.entrySet()) {
			String key = e.getKey();
			Object v = e.getValue();
			if (v instanceof List) {
				DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
				rows.clear();
				for (Object item : (List<Object>) v) {
					if (item instanceof Map) {
						fill(rows.addNew(), (Map<String, Object>) item, errors);
					}
				}
			} else if (v instanceof Map && ctx.getRefEntities().containsKey(key)) {
				obj.set(key, reference(key, (Map<String, Object>) v, errors));
			} else {
				obj.set(key, v);
			}
		}
	}

	/** The stored object a reference names: by id, else by its import property ("number" unless importprop says). */
	private DynamicObject reference(String key, Map<String, Object> ref, List<String> errors) {
		String entity = ctx.getRefEntities().get(key);
		if (ref.get("id") != null) {
			DynamicObject found = Store.get(entity, ref.get("id"));
			if (found == null) {
				errors.add(key + ": no " + entity + " of id " + ref.get("id"));
			}
			return found;
		}
		String prop = (String) ref.getOrDefault("importprop", "number");
		Object value = ref.get(prop);
		if (value == null) {
			return null;
		}
		for (DynamicObject stored : Store.list(entity)) {
			if (String.valueOf(value).equals(stored.getString(prop))) {
				return stored;
			}
		}
		errors.add(key + ": no " + entity + " of " + prop + " " + value);
		return null;
	}
}
