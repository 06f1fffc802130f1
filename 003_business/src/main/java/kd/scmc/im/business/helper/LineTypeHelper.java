/*
 * Looks up the default line type of a single business type through BillTypeMaterialHelper.
 */
package kd.scmc.im.business.helper;

import java.util.Collections;

import kd.scmc.im.business.helper.linetype.BillTypeMaterialHelper;
import kd.scmc.im.business.helper.linetype.LineTypeParam;

/**
 * 业务类型的默认行类型
 */
public class LineTypeHelper {

	/**
	 * 业务类型设置的默认行类型id；没有（或未启用）时为 null
	 */
	public static Long getDefaultLineType(Long bizTypeId) {
		LineTypeParam param = BillTypeMaterialHelper.getLineTypeByBillType(Collections.singletonList(bizTypeId))
				.get(bizTypeId);
		// The lookup is batched by an id list, and only the one requested id is read back.
		return param != null && param.isDeafaultEnable() ? param.getDeafaultLineType() : null;
	}
}
