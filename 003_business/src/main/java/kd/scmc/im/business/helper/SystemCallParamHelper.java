/*
 * Reports whether any row with the given parameter code in the given entity is switched on.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 系统间调用配置（sbs_intersystemcallconf）、供应链应用参数（sbs_scmcapplevelparam）的启用判断
 */
public class SystemCallParamHelper {

	/**
	 * 参数表 entity 中编码为 number 的参数是否启用（enable 为 true 或 "1"）；没有该参数为不启用
	 */
	public static boolean isEnable(String entity, String number) {
		DynamicObjectCollection rows = QueryServiceHelper.query(entity, "number,enable",
				new QFilter("number", "=", number).toArray());
		for (DynamicObject row : rows) {
			Object enable = row.get("enable");
			// enable may come back as a Boolean or as text. Boolean true, "1" or "true" in any
			// case all count, and one matching row is enough when codes repeat.
			if (Boolean.TRUE.equals(enable) || "1".equals(String.valueOf(enable))
					|| "true".equalsIgnoreCase(String.valueOf(enable))) {
				return true;
			}
		}
		return false;
	}
}
