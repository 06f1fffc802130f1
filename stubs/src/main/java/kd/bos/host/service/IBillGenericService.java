// Stand-in for the supplier collaboration's bill service: its configuration flag, and unauditing and deleting collaborative bills.
package kd.bos.host.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.Values;
import kd.bos.host.HostContext;
import kd.bos.host.Store;

public class IBillGenericService {

	/** Whether supplier collaboration runs on this platform: the run's parameter isCQConfig (default false). */
	public Boolean isCQConfig() {
		return Values.toBoolean(HostContext.params().get("isCQConfig"));
	}

	/**
	 * Unaudits and deletes the bills (param ids) of the entity (param entityName) from the store:
	 * {success, message}; fails, deleting nothing, when a bill is not stored.
	 */
	public Map<String, Object> unAuditAndDeleteBill(Map<String, Object> param) {
		String entity = (String) param.get("entityName");
		List<Object> missing = new ArrayList<>();
		for (Object id : (List<?>) param.get("ids")) {
			if (Store.get(entity, id) == null) {
				missing.add(id);
			}
		}
		Map<String, Object> out = new LinkedHashMap<>();
		out.put("success", missing.isEmpty());
		out.put("message", missing.isEmpty() ? "" : String.format("单据%s%s不存在。", entity, missing));
		if (missing.isEmpty()) {
			for (Object id : (List<?>) param.get("ids")) {
				Store.remove(entity, id);
			}
		}
		return out;
	}
}
