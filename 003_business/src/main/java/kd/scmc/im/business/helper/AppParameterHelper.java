/*
 * Reads one application system parameter for a single organization. getAppParameterByFormId fixes
 * the application and the inventory organization view, then delegates to getAppParameter. That
 * method loads the batch parameters for just that org and picks the key out of the org's map.
 */
package kd.scmc.im.business.helper;

import java.util.Collections;
import java.util.Map;

import kd.bos.param.ParameterReader;

/**
 * 应用参数：按组织读取应用的系统参数
 */
public class AppParameterHelper {

	/** 库存管理应用 */
	private static final String IM_APP_ID = "=9Q86DR2P+Q";

	/** 库存组织视图 */
	private static final String INV_VIEW_TYPE = "05";

	/**
	 * 应用 appId 在组织 orgId 上的参数 key 的值；没有时为 null
	 */
	public static Object getAppParameter(String appId, String viewType, long orgId, String key) {
		Map<String, Map<String, Object>> params = ParameterReader.loadBatchSystemParameterByOrg(null, appId, viewType,
				Collections.singletonList(orgId), 0L);
		// The batch result is keyed by the org id as text, so org 100 is looked up as "100". A
		// null batch or a missing org gives null.
		Map<String, Object> orgParams = params == null ? null : params.get(String.valueOf(orgId));
		return orgParams == null ? null : orgParams.get(key);
	}

	/**
	 * 单据所用的库存组织参数（仓库隔离等库存参数都在库存管理应用上）
	 */
	public static Object getAppParameterByFormId(String formId, Long orgId, String key) {
		if (orgId == null) {
			return null;
		}
		return getAppParameter(IM_APP_ID, INV_VIEW_TYPE, orgId, key);
	}
}
