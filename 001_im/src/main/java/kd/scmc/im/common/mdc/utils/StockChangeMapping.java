package kd.scmc.im.common.mdc.utils;

/**
 * 工单与组件清单及其变更单的实体对应：每行依次为 工单、组件清单、工序计划、组件清单变更单（调用方按此取：1 读组件清单的 stockentry，2 按 mftentryseq 读工序计划的 oprentryentity），"0" 表示没有。
 */
public class StockChangeMapping {

	public static final String[] mappings = {
			"pom_mftorder,pom_mftstock,sfc_manftech,pom_xmftstock",
			"pom_mroorder,pom_mrostock,0,0",
			"om_mftorder,om_mftstock,om_manftech,om_xmftstock"};

	private StockChangeMapping() {
	}

	/**
	 * srcName 在第 srcIndex 列的那一行的第 targetIndex 列；没有时为空串。
	 */
	public static String getEntityName(int srcIndex, int targetIndex, String srcName) {
		for (String mapping : mappings) {
			String[] split = mapping.split(",");
			// Rows too short for either index are skipped. The first match wins, so a srcName of
			// "0" resolves to the first row with "0" in that column. A result of "0" means none,
			// just like "".
			if (srcIndex < split.length && targetIndex < split.length && split[srcIndex].equals(srcName)) {
				return split[targetIndex];
			}
		}
		return "";
	}
}
