// Stand-in for the platform's balance update rule: how one bill entity's fields update a balance table's columns.
package kd.bos.biz.balance.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Read from a stored bal_updaterule: balancetb, entitynumber, enable, and entryentity rows
 * {targetcol, srccol, srcfullname} (srcfullname: the bill field with its entry, e.g.
 * billentry.material).
 */
public class UpdateRule {

	private final String entityNumber;
	private final boolean enable;
	private final Map<String, String> targetSrcColMap = new LinkedHashMap<>();
	private final Map<String, String> srcColFullNameMap = new LinkedHashMap<>();

	/** Host: the rule a stored bal_updaterule describes. */
	public UpdateRule(DynamicObject rule) {
		entityNumber = rule.getString("entitynumber");
		enable = rule.getBoolean("enable");
		for (DynamicObject row : rule.getDynamicObjectCollection("entryentity")) {
			targetSrcColMap.put(row.getString("targetcol"), row.getString("srccol"));
			srcColFullNameMap.put(row.getString("srccol"), row.getString("srcfullname"));
		}
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public boolean isEnable() {
		return enable;
	}

	/** Balance column to the bill field (source column) that feeds it. */
	public Map<String, String> getTargetSrcColMap() {
		return targetSrcColMap;
	}

	/** Source column to its full name on the bill. */
	public Map<String, String> getSrcColFullNameMap() {
		return srcColFullNameMap;
	}
}
