/*
 * Loads biz type records with their default line type in one query and turns them into one
 * LineTypeParam per biz type id.
 */
package kd.scmc.im.business.helper.linetype;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 业务类型（bd_biztype）上的默认行类型 defaultlinetype
 */
public class BillTypeMaterialHelper {

	/**
	 * 按业务类型id给出行类型设置；默认行类型已设且可用（enable 不为 "0"）时为启用。没有设默认行类型的业务类型不在结果中
	 */
	public static Map<Long, LineTypeParam> getLineTypeByBillType(List<Long> bizTypeIds) {
		// Sized for the ids asked. Ids without a record, or without a default line type, are left
		// out, so callers must expect a missing key.
		Map<Long, LineTypeParam> result = new HashMap<>(bizTypeIds.size());
		DynamicObject[] bizTypes = BusinessDataServiceHelper.load("bd_biztype", "id,defaultlinetype",
				new QFilter("id", "in", bizTypeIds).toArray());
		for (DynamicObject bizType : bizTypes) {
			DynamicObject lineType = bizType.getDynamicObject("defaultlinetype");
			if (lineType == null) {
				continue;
			}
			String enableValue = lineType.getString("enable");
			// Only the texts 0 and false count as disabled.
			boolean enable = !"0".equals(enableValue) && !"false".equals(enableValue);
			// Both primary keys are cast straight to Long.
			result.put((Long) bizType.getPkValue(), new LineTypeParam((Long) lineType.getPkValue(), enable));
		}
		return result;
	}
}
