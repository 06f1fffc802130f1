// Stand-in for the host platform's context of one import: the entity imported into, the import options, and the entity each reference field points to.
package kd.bos.form.plugin.impt;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class ImportContext {

	private final String entityName;
	private final Map<String, Object> option;
	private final Map<String, String> refEntities;
	private Function<DynamicObject[], OperationResult> saver;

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

	/** How the imported bills are saved; null: the save operation's standard effect only. */
	public Function<DynamicObject[], OperationResult> getSaver() {
		return saver;
	}

	public void setSaver(Function<DynamicObject[], OperationResult> saver) {
		this.saver = saver;
	}
}
