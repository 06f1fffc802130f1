package kd.scmc.im.common.mdc.utils;

/**
 * 工单与组件清单及其变更单的实体对应：每行依次为 工单、工单变更单、组件清单、组件清单变更单，"0" 表示没有。
 */
public class StockChangeMapping {

	public static final String[] mappings = {
			"pom_mftorder,pom_xmftorder,pom_mftstock,pom_xmftstock",
			"pom_mroorder,0,pom_mrostock,0",
			"om_mftorder,om_xmftorder,om_mftstock,om_xmftstock"};

	private StockChangeMapping() {
	}

	/**
	 * srcName 在第 srcIndex 列的那一行的第 targetIndex 列；没有时为空串。
	 */
	public static String getEntityName(int srcIndex, int targetIndex, String srcName) {
		for (String mapping : mappings) {
			String[] split = mapping.split(",");
			if (srcIndex < split.length && targetIndex < split.length && split[srcIndex].equals(srcName)) {
				return split[targetIndex];
			}
		}
		return "";
	}
}
