/*
 * Reads two production-management parameters for an organization and returns them as a map of
 * Boolean flags, defaulting to false.
 */
package kd.scmc.im.opplugin.mdc.utils;

import java.util.HashMap;
import java.util.Map;

import kd.scmc.im.business.helper.AppParameterHelper;

/**
 * 生产管理参数：存在未审核的组件清单变更单、工单变更单时是否控制领退料与入库。
 */
public class MPDMMftGenStocksUtils {

	/** 生产管理应用 */
	private static final String PM_APP_ID = "pm";

	/** 生产组织视图 */
	private static final String PM_VIEW_TYPE = "15";

	/** 组件清单变更单存在时控制业务执行 */
	private static final String KEY_STOCK_CTRL = "ismftstockctrlbusexe";

	/** 工单变更单存在时控制业务执行 */
	private static final String KEY_ORDER_CTRL = "ismftorderctrlbusexe";

	/**
	 * 组织的两个控制参数，没有设置时为 false。
	 *
	 * @param orgId  组织
	 * @param entity 执行业务的单据
	 */
	public static Map<String, Object> getPmAppParameterMap(Long orgId, String entity) {
		Map<String, Object> map = new HashMap<>(4);
		map.put(KEY_STOCK_CTRL, isTrue(orgId, KEY_STOCK_CTRL));
		map.put(KEY_ORDER_CTRL, isTrue(orgId, KEY_ORDER_CTRL));
		return map;
	}

	private static Boolean isTrue(Long orgId, String key) {
		// With no organization the parameter is not read, so both flags come back false.
		Object value = orgId == null ? null : AppParameterHelper.getAppParameter(PM_APP_ID, PM_VIEW_TYPE, orgId, key);
		// A Boolean value is used as it is; any other value is true only when its text is exactly
		// "true", so null gives false.
		return Boolean.valueOf(value instanceof Boolean ? (Boolean) value : "true".equals(String.valueOf(value)));
	}
}
