/*
 * Lists the business type ids found on a bill type's business type entry. It returns an empty list
 * when the bill type id is null, the bill type cannot be loaded, or the bill type is bound to
 * another form.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据类型（bos_billtype）可用的业务类型：单据类型的业务类型分录 biztypeentry.biztype
 */
public class BizTypeHelper {

	/**
	 * 单据类型可用的业务类型id；单据类型属于别的单据（billformid）或不存在时为空
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> getBizTypeIds(Object billTypeId, String formId) {
		List<T> ids = new ArrayList<>(16);
		DynamicObject billType = billTypeId == null ? null
				: BusinessDataServiceHelper.loadSingleFromCache(billTypeId, "bos_billtype");
		if (billType == null) {
			return ids;
		}
		Object billForm = billType.get("billformid");
		// billformid may load either as a referenced object or as plain text, and both paths give
		// the form id as a string.
		String billFormId = billForm instanceof DynamicObject ? String.valueOf(((DynamicObject) billForm).getPkValue())
				: billType.getString("billformid");
		// An empty billformid or a null formId skips the form check.
		if (!billFormId.isEmpty() && formId != null && !billFormId.equals(formId)) {
			return ids;
		}
		for (DynamicObject row : billType.getDynamicObjectCollection("biztypeentry")) {
			DynamicObject bizType = row.getDynamicObject("biztype");
			// Duplicate ids are dropped. Ids are cast unchecked to T, so T must match the primary
			// key type.
			if (bizType != null && !ids.contains(bizType.getPkValue())) {
				ids.add((T) bizType.getPkValue());
			}
		}
		return ids;
	}
}
