// Stand-in for the host platform's context of one import: the entity imported into, the import options, and the entity each reference field points to.
package kd.bos.form.plugin.impt;

import java.util.HashMap;
import java.util.Map;

public class ImportContext {

	private final String entityName;
	private final Map<String, Object> option;
	private final Map<String, String> refEntities;

	/** refEntities: field key (head or entry) to the entity its values are looked up in, e.g. "org" to "bos_org". */
	public ImportContext(String entityName, Map<String, Object> option, Map<String, String> refEntities) {
		this.entityName = entityName;
		this.option = option == null ? new HashMap<>() : option;
		this.refEntities = refEntities == null ? new HashMap<>() : refEntities;
	}

	public String getEntityName() {
		return entityName;
	}

	/** Import options, such as "importtype" ("new" or "override"). */
	public Map<String, Object> getOption() {
		return option;
	}

	public Map<String, String> getRefEntities() {
		return refEntities;
	}
}
